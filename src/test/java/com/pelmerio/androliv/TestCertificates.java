/*
 * Builds a throwaway self-signed CA by running the JDK keytool three times. It generates a key
 * pair into a key store, exports the certificate, then imports it into a separate trust store.
 * Tests use the key store for a local TLS server and the trust store for clients.
 */
package com.pelmerio.androliv;

import java.io.File;
import java.nio.file.Files;

/** A self-signed CA for localhost, made with the JDK's keytool: its key store and a trust store of its certificate. */
final class TestCertificates {
    /**
     * Used for both stores; keytool() adds it to every command.
     */
    static final String PASSWORD = "changeit";
    final File keyStore;
    final File trustStore;

    TestCertificates(String commonName) throws Exception {
        // Each instance gets its own temporary directory, so stores from different tests never
        // collide.
        File dir = Files.createTempDirectory("certs").toFile();
        keyStore = new File(dir, "key.p12");
        trustStore = new File(dir, "trust.p12");
        File certificate = new File(dir, "ca.cer");
        // bc:c marks the certificate as a CA, and the localhost SAN lets hostname checks pass for
        // a server on localhost.
        keytool("-genkeypair", "-alias", "ca", "-dname", "CN=" + commonName, "-keyalg", "RSA", "-validity", "2",
                "-ext", "bc:c", "-ext", "san=dns:localhost", "-keystore", keyStore.getPath());
        keytool("-exportcert", "-alias", "ca", "-keystore", keyStore.getPath(), "-file", certificate.getPath());
        // -noprompt stops keytool from asking whether to trust the imported certificate.
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", certificate.getPath(), "-keystore", trustStore.getPath());
    }

    private static void keytool(String... args) throws Exception {
        // Five extra slots: one for the keytool path and four for the store type and password
        // options added at the end.
        String[] command = new String[args.length + 5];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        System.arraycopy(new String[] {"-storetype", "PKCS12", "-storepass", PASSWORD}, 0, command, args.length + 1, 4);
        // inheritIO sends keytool output to the test log. A nonzero exit throws with the
        // arguments, which never include the appended password.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + String.join(" ", args));
        }
    }
}
