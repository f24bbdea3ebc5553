/*
 * Tests the proxy login, socket, upload, package and parsing helpers in Utils against real
 * loopback sockets. A ServerSocket on a free port acts as the proxy for each test. serve() answers
 * one connection on a background thread and yields the header it read, so a test can check both
 * what the helper sent and how it handled the reply. Helpers that report through a callback add to
 * the results queue, and tests take from it to wait for the verdict. The upload test runs a local
 * HTTPS server that uses the generated CA.
 */
package com.pelmerio.androliv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.util.Base64;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Bound afresh in setUp and closed in tearDown, so each test gets its own port.
     */
    private ServerSocket proxy;
    /**
     * Callbacks add to it and tests take from it. With room for four, a test must take each result
     * before more than four pile up, because add throws when the queue is full.
     */
    private final BlockingQueue<Boolean> results = new ArrayBlockingQueue<>(4);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; binding to loopback keeps the proxy off the
        // network.
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws Exception {
        proxy.close();
    }

    /** A proxy on this machine for one request: it gives back the header it got, after sending the reply. */
    private CompletableFuture<String> serve(String reply) {
        // Runs on the common pool. The reply is written only after the whole header has been read,
        // so the client must finish sending its request before it can read the answer.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket client = proxy.accept()) {
                String header = ProxyTest.readHeader(client.getInputStream());
                // ISO-8859-1 writes each character as one byte, so the status line reaches the
                // client unchanged.
                client.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                return header;
            } catch (Exception e) {
                // Wrapping makes header.get() fail with the cause, instead of the test waiting on
                // a result that never comes.
                throw new IllegalStateException(e);
            }
        });
    }

    private Socket connect() throws Exception {
        return new Socket(InetAddress.getLoopbackAddress(), proxy.getLocalPort());
    }

    @Test
    public void basicLoginSucceedsOnSuccessLineAndFailsOn407OrSilence() throws Exception {
        // Expected login header: Base64 of user:password with no line breaks, followed by the
        // blank line that ends the request.
        String login = "Proxy-Authorization: Basic " + Base64.encodeToString("alice:s3cret".getBytes(), Base64.NO_WRAP) + "\r\n\r\n";
        CompletableFuture<String> header = serve("HTTP/1.1 200 Connection established\r\n\r\n");
        try (Socket sock = connect()) {
            // The address-and-port overload puts the IP text in the CONNECT line, as the assert
            // below shows.
            assertTrue(Utils.NormalAuth.sendRequest(sock, InetAddress.getByName("10.1.2.3"), 443, "alice", "s3cret", results::add));
        }
        assertEquals("CONNECT 10.1.2.3:443 HTTP/1.0\r\n" + login, header.get());
        assertTrue(results.take());
        header = serve("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n");
        try (Socket sock = connect()) {
            // A 407 reply gives false, both as the return value and through the callback.
            assertFalse(Utils.NormalAuth.sendRequest(sock, "example.com:443", "alice", "s3cret", results::add));
        }
        assertFalse(results.take());
        header = serve("HTTP/1.0 200 OK\r\n\r\n");
        try (Socket sock = connect()) {
            // The GET variant sends the full URL in the request line and also accepts an HTTP/1.0
            // 200 reply.
            assertTrue(Utils.NormalAuth.sendGetRequest(sock, "http://example.com/", "alice", "s3cret", results::add));
        }
        assertEquals("GET http://example.com/ HTTP/1.0\r\n" + login, header.get());
        assertTrue(results.take());
        // The accepted socket never writes, so the read times out and gives null instead of
        // blocking.
        try (Socket sock = connect(); Socket silent = proxy.accept()) {
            assertNull(Utils.readLineWithTimeout(new BufferedReader(new InputStreamReader(sock.getInputStream())), 1));
        }
    }

    @Test
    public void aesLoginGetsIvThenSendsStageTwo() throws Exception {
        // Sixteen bytes, the AES block size, so it can serve as a CBC IV.
        String iv = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
        CompletableFuture<String> header = serve("HTTP/1.1 407 Proxy Authentication Required\r\nX-Pelmerio-MAuthIV: " + iv + "\r\n\r\n");
        try (Socket sock = connect()) {
            // Stage one sends a CONNECT with a key header of 0 and returns the IV taken from the
            // 407 reply.
            assertEquals(iv, Utils.AesAuth.GetIvConnectRequest(sock, "example.com:443"));
        }
        assertEquals("CONNECT example.com:443 HTTP/1.0\r\nX-Pelmerio-MAuthKey: 0\r\n\r\n", header.get());
        // The test expects "1" for a 200 reply and "0" for a 403.
        serve("HTTP/1.1 200 OK\r\n\r\n");
        try (Socket sock = connect()) {
            assertEquals("1", Utils.AesAuth.GetIv4GetRequest(sock, "http://example.com/"));
        }
        serve("HTTP/1.1 403 Forbidden\r\n\r\n");
        try (Socket sock = connect()) {
            assertEquals("0", Utils.AesAuth.GetIv4GetRequest(sock, "http://example.com/"));
        }
        // Thirty-two ASCII characters give a 32-byte, 256-bit AES key.
        String key = "0123456789abcdef0123456789abcdef";
        header = serve("HTTP/1.1 200 Connection established\r\n\r\n");
        try (Socket sock = connect()) {
            // An IPv6 address is written in full and in brackets in the CONNECT line.
            assertTrue(Utils.AesAuth.sendRequest(sock, InetAddress.getByName("::1"), 443, "alice", "s3cret", key, iv, results::add));
        }
        assertTrue(results.take());
        String stageTwo = header.get();
        // In the stage-two header, the IV follows its header name with no space, then a space
        // comes before CRLF, and the encrypted login comes last.
        assertTrue(stageTwo, stageTwo.startsWith("CONNECT [0:0:0:0:0:0:0:1]:443 HTTP/1.0\r\nX-Pelmerio-MAuthIV:" + iv + " \r\nX-Pelmerio-MAuthKey:"));
        // Base64 text has no colon, so everything after the last colon is the encrypted value.
        String encrypted = stageTwo.substring(stageTwo.lastIndexOf(':') + 1).trim();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(new byte[16]));
        // Decrypting with the same key and IV gives back user:password, which shows the helper
        // used AES/CBC/PKCS5 with the IV it was given.
        assertEquals("alice:s3cret", new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT))));
        // Nine bytes is not a valid AES key length, and the helper returns an empty string instead
        // of throwing.
        assertEquals("", Utils.AesAuth.generateEncryptedData(iv, "alice", "s3cret", "short key"));
    }

    @Test
    public void connectSocketToHostProtectsThenConnectsOrGivesNull() throws Exception {
        List<Boolean> connectedWhenProtected = new ArrayList<>();
        // The callback gets the socket before it connects, which the recorded false confirms; a
        // timeout of 0 is passed here.
        Utils.ConnectionResult result = Utils.ConnectSocketToHost("localhost", proxy.getLocalPort(), 0, sock -> connectedWhenProtected.add(sock.isConnected()));
        assertTrue(result.connectionSocket.isConnected());
        assertEquals(proxy.getLocalPort(), result.connectionSocket.getPort());
        assertFalse(connectedWhenProtected.get(0));
        result.channel.close();
        // Once the listener is closed, connecting to its port fails, and so does an unresolvable
        // host; both give null.
        proxy.close();
        assertNull(Utils.ConnectSocketToHost("127.0.0.1", proxy.getLocalPort(), 1000, null));
        assertNull(Utils.ConnectSocketToHost("no-such-host.invalid", 80, 1000, null));
    }

    @Test
    public void uploadPostsBothFilesAndReportsTheServersVerdict() throws Exception {
        // The localhost SAN matches the host in the upload URL, so HTTPS hostname checking passes.
        TestCertificates ca = new TestCertificates("localhost");
        char[] password = TestCertificates.PASSWORD.toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(ca.keyStore), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(new FileInputStream(ca.trustStore), password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
        // This default is process-wide, so every HttpsURLConnection in this JVM trusts the
        // generated CA from here on.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        BlockingQueue<String> bodies = new ArrayBlockingQueue<>(2);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        // Records the whole request body and replies 200 with a JSON body whose success is true.
        server.createContext("/upload", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"success\":true}".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.createContext("/broken", exchange -> {
            // Length -1 sends the 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            File first = File.createTempFile("log", ".txt");
            File second = File.createTempFile("log", ".txt");
            Files.write(first.toPath(), "first log".getBytes());
            Files.write(second.toPath(), "second log".getBytes());
            String url = "https://localhost:" + server.getAddress().getPort();
            // The return value only shows the upload was started; the server's verdict comes later
            // through the callback, waited for up to 20 seconds.
            assertTrue(Utils.uploadFileToServer(first, second, url + "/upload", "alice", "s3cret", "logs.txt", results::add));
            assertTrue(results.poll(20, TimeUnit.SECONDS));
            String body = bodies.take();
            assertTrue(body, body.contains("name=\"username\"\r\n\r\nalice\r\n"));
            assertTrue(body, body.contains("name=\"password\"\r\n\r\ns3cret\r\n"));
            // Both files' contents go into one text/plain part under the given file name, first
            // file then second.
            assertTrue(body, body.contains("filename=\"logs.txt\"\r\nContent-Type: text/plain\r\n\r\nfirst logsecond log\r\n"));
            // A null second file is accepted, and a 500 reply gives a false verdict.
            Utils.uploadFileToServer(first, null, url + "/broken", "alice", "s3cret", "logs.txt", results::add);
            assertFalse(results.poll(20, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void installedAppsAreSplitIntoSystemAndUserApps() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Two system packages and one user package; only the first gets a launcher activity below.
        install(pm, "com.system.launchable", ApplicationInfo.FLAG_SYSTEM);
        install(pm, "com.system.hidden", ApplicationInfo.FLAG_SYSTEM);
        install(pm, "com.user.app", 0);
        ComponentName launcher = new ComponentName("com.system.launchable", "com.system.launchable.Main");
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(launcher, launch);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.user.home";
        // The home-screen resolver names a package that is not installed, yet it is still counted
        // as system.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);

        Utils.PhoneAppsPackages apps = new Utils.PhoneAppsPackages();
        assertTrue(apps.hasSystemPackage("com.user.home"));
        assertTrue(apps.hasSystemPackage("com.system.hidden"));
        assertFalse(apps.hasSystemPackage("com.user.app"));
        // The JSON system list holds only launchable system packages, while hasSystemPackage also
        // covers hidden system and home packages.
        assertEquals("{\"values\":[\"com.system.launchable\"]}", apps.getJsonSystemApps());
        assertTrue(apps.getJsonUserApps().contains("\"com.user.app\""));
        // The user list leaves out this test app's own package.
        assertFalse(apps.getJsonUserApps().contains(RuntimeEnvironment.getApplication().getPackageName()));
    }

    private static void install(PackageManager pm, String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // FLAG_SYSTEM alone decides whether a package counts as a system or a user app.
        info.applicationInfo.flags = flags;
        shadowOf(pm).installPackage(info);
    }

    @Test
    public void locationWifiFilterNeedsMethodAndRequestedWithHeader() {
        Utils.LocationWifiFilter filter = new Utils.LocationWifiFilter();
        byte[] request = "GET / HTTP/1.1\r\nX-Requested-With: com.maps\r\n\r\n".getBytes();
        // A match needs a request method and an X-Requested-With header with a space after the
        // colon.
        assertTrue(filter.findLocationWifi(request, request.length));
        byte[] plain = "GET / HTTP/1.1\r\nHost: a\r\n\r\n".getBytes();
        assertFalse(filter.findLocationWifi(plain, plain.length));
        byte[] noSpace = "GET / HTTP/1.1\r\nX-Requested-With:com.maps\r\n\r\n".getBytes();
        assertFalse(filter.findLocationWifi(noSpace, noSpace.length));
        // A length past the end of the array gives false instead of throwing.
        assertFalse(filter.findLocationWifi(request, request.length + 1));
    }

    @Test
    public void smallRules() throws Exception {
        assertTrue(Utils.isResponseSuccessful("HTTP/1.1 200 Connection established"));
        // 302 counts as success, and so does a missing slash after HTTP; 209 and null do not.
        assertTrue(Utils.isResponseSuccessful("HTTP1.0 302 Found"));
        assertFalse(Utils.isResponseSuccessful("HTTP/1.1 200 OK\r\n"));
        assertFalse(Utils.isResponseSuccessful("HTTP/1.1 209 Other"));
        assertFalse(Utils.isResponseSuccessful(null));
        assertTrue(Utils.isResponseAuthRequired("HTTP/1.0 407 Proxy Authentication Required"));
        // Only 407 means the proxy wants a login; 401 does not.
        assertFalse(Utils.isResponseAuthRequired("HTTP/1.1 401 Unauthorized"));

        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream("a\nb\r\nrest".getBytes());
        // A line ends only at CRLF, so the lone newline stays inside it, and the copy stream gets
        // the same bytes.
        assertEquals("a\nb\r\n", Utils.readLineFromInputStream(in, copy));
        assertArrayEquals("a\nb\r\n".getBytes(), copy.toByteArray());
        assertEquals("rest\uffff", Utils.readLineFromInputStream(in, null));

        assertEquals("1.2.3.4:80", Utils.getHTTPConnectHostFromIP(InetAddress.getByName("1.2.3.4"), 80));
        assertEquals("[2001:db8:0:0:0:0:0:1]:443", Utils.getHTTPConnectHostFromIP(InetAddress.getByName("2001:db8::1"), 443));
        // parseIp packs the octets big-endian; lookupHost gives the same octets in reverse byte
        // order, and -1 when the name does not resolve.
        assertEquals(0x01020304, Utils.parseIp("1.2.3.4"));
        assertEquals(0x04030201, HttpProxyThread.lookupHost("1.2.3.4"));
        assertEquals(-1, HttpProxyThread.lookupHost("no-such-host.invalid"));
        assertTrue(Utils.createRandomPass().matches("[0-9]{4}"));
        // Only exact entries match: the test expects *.com not to match a.com, and a null list to
        // give false.
        assertTrue(Utils.stringMatchesGlobs("a.com", new String[] {"b.com", "a.com"}));
        assertFalse(Utils.stringMatchesGlobs("a.com", new String[] {"*.com"}));
        assertFalse(Utils.stringMatchesGlobs("a.com", null));
    }
}
