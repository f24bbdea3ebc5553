/*
 * Searches the platform's default trust managers for a CA certificate whose subject common name
 * equals the given name, and returns at the first match.
 */
package com.pelmerio.androliv.vpn;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertHelper {
    /**
     * True when a trusted CA certificate, user-added ones included, has that common name.
     */
    public static boolean checkIfCertificateExists(String name) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        factory.init((KeyStore) null);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                for (X509Certificate certificate : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
                    // getName returns the RFC 2253 form with bare commas between parts. For
                    // example, "CN=Root A,O=Org" splits into "CN=Root A" and "O=Org", and only an
                    // exact, case-sensitive "CN=" entry matches.
                    for (String part : certificate.getSubjectX500Principal().getName().split(",")) {
                        if (part.equals("CN=" + name)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
