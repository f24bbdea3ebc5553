/*
 * Runs MainService under Robolectric and checks byte for byte what crosses each link. A loopback
 * ServerSocket plays the filtering proxy and further loopback sockets play origin servers. setUp
 * opens the filtering proxy, and startProxy rebinds the settings and stores a login before the
 * service starts, because the server reads its resolver in its constructor. Each test then drives
 * raw client sockets, and tearDown destroys the service before closing the filtering proxy.
 * Ten-second socket timeouts turn a hang into a SocketTimeoutException.
 */
package com.pelmerio.androliv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;


import com.pelmerio.androliv.vpn.MainService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    private ServerSocket filteringProxy;
    private ServiceController<MainService> service;
    private int localPort;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks any free port, and startProxy later writes that port into proxy.port.
        filteringProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // accept waits at most ten seconds, so a request that never reaches the filtering proxy
        // fails the test.
        filteringProxy.setSoTimeout(10000);
    }

    @After
    public void tearDown() throws Exception {
        // Tests that destroy the service themselves set this to null, so it is not destroyed
        // twice.
        if (service != null) {
            service.destroy();
        }
        filteringProxy.close();
    }

    /** Binds the one ConfigResolver to the shipped settings with the given changes (name, value, ...). */
    static void overrideSettings(String... changes) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Properties settings = new Properties();
        settings.load(app.getAssets().open("config.properties"));
        // Changes come in name-value pairs. For example, ("a", "1", "b", "2") sets a=1 and b=2,
        // and a later pair with the same name replaces an earlier one.
        for (int i = 0; i < changes.length; i += 2) {
            settings.setProperty(changes[i], changes[i + 1]);
        }
        ConfigResolver resolver = new ConfigResolver(settings);
        // Later injector lookups, including the one in the HttpProxyForwarderServer constructor,
        // get this instance.
        RoboGuice.overrideApplicationInjector(app, binder -> binder.bind(IConfigResolver.class).toInstance(resolver));
    }

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Starts MainService over the shipped settings, with the ports of this test and the given changes. */
    private void startProxy(String... changes) throws Exception {
        localPort = freePort();
        // copyOf pads the array with four nulls, and arraycopy fills them. For example, ("x", "1")
        // becomes ("x", "1", "local.port", L, "proxy.port", P). Because the ports come last, they
        // win over the same names in the changes.
        String[] all = Arrays.copyOf(changes, changes.length + 4);
        System.arraycopy(new String[] {"local.port", String.valueOf(localPort), "proxy.port", String.valueOf(filteringProxy.getLocalPort())}, 0, all, changes.length, 4);
        overrideSettings(all);
        // The stored login is what the expected Basic and AES headers carry.
        Utils.ConfigurationChecker.getInstance().saveUserNameAndPassword("alice", "s3cret");
        service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
    }

    private Socket client(String request) throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), localPort);
        socket.setSoTimeout(10000);
        socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().flush();
        return socket;
    }

    /** Reads up to and including the blank line that ends a header. */
    static String readHeader(InputStream in) throws Exception {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int c;
        // Reading one byte at a time consumes nothing past the blank line, so a body stays in the
        // stream. If the stream ends first, a partial header is returned.
        while ((c = in.read()) >= 0) {
            header.write(c);
            if (header.toString(StandardCharsets.ISO_8859_1.name()).endsWith("\r\n\r\n")) {
                break;
            }
        }
        return header.toString(StandardCharsets.ISO_8859_1.name());
    }

    static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Ends only when the peer closes, so an open connection ends in SocketTimeoutException
        // after ten seconds.
        while ((n = in.read(buffer)) >= 0) {
            all.write(buffer, 0, n);
        }
        return all.toString(StandardCharsets.ISO_8859_1.name());
    }

    private static String basic(String login) {
        // NO_WRAP keeps the Base64 on one line, as a single header line needs.
        return "Proxy-Authorization: Basic " + Base64.encodeToString(login.getBytes(), Base64.NO_WRAP) + "\r\n";
    }

    /** The filtering proxy's side of one request: the header it gets, then the reply it sends. */
    private String upstreamExchange(String reply) throws Exception {
        // Each call accepts a new connection, so every relayed request, including each AES stage,
        // is expected on its own upstream connection. Closing it after the reply ends the stream
        // the local proxy reads.
        try (Socket upstream = filteringProxy.accept()) {
            upstream.setSoTimeout(10000);
            String header = readHeader(upstream.getInputStream());
            upstream.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
            upstream.getOutputStream().flush();
            return header;
        }
    }

    @Test
    public void startedServiceRelaysRequestToFilteringProxyWithBasicLogin() throws Exception {
        startProxy();
        // The non-ASCII header checks that header bytes pass unchanged. The Basic line must follow
        // the last header, just before the blank line.
        try (Socket client = client("GET http://localhost/page HTTP/1.1\r\nHost: localhost\r\nX-Name: caf\u00e9\r\n\r\n")) {
            assertEquals("GET http://localhost/page HTTP/1.1\r\nHost: localhost\r\nX-Name: caf\u00e9\r\n" + basic("alice:s3cret") + "\r\n",
                    upstreamExchange("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nhi"));
            // Only the end is checked, so the status line and headers the client gets back are not
            // pinned.
            assertTrue(readAll(client.getInputStream()).endsWith("\r\n\r\nhi"));
        }
        // A CONNECT gets the same Basic line as a plain request.
        try (Socket client = client("CONNECT localhost:443 HTTP/1.1\r\nHost: localhost:443\r\n\r\n")) {
            assertEquals("CONNECT localhost:443 HTTP/1.1\r\nHost: localhost:443\r\n" + basic("alice:s3cret") + "\r\n",
                    upstreamExchange("HTTP/1.1 200 Connection established\r\n\r\n"));
            // readAll returns because upstreamExchange closed the upstream connection after its
            // reply.
            assertEquals("HTTP/1.1 200 Connection established\r\n\r\n", readAll(client.getInputStream()));
        }
    }

    @Test
    public void aesLoginSendsStageOneThenStageTwoAndPassesOtherReplies() throws Exception {
        // Sixteen characters give a 16-byte AES key.
        String aesKey = "0123456789abcdef";
        startProxy("proxy.aes.key", aesKey);
        String request = "GET http://localhost/a HTTP/1.1\r\nHost: localhost\r\n";
        // This is the IV the filtering proxy hands out in its 407 reply; 16 bytes is the AES block
        // size CBC needs.
        String iv = Base64.encodeToString(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, Base64.NO_WRAP);
        try (Socket client = client(request + "\r\n")) {
            // Stage one carries the key header with value 0 and no Basic line, and the filtering
            // proxy answers 407 with the IV.
            assertEquals(request + "X-Pelmerio-MAuthKey: 0\r\n\r\n",
                    upstreamExchange("HTTP/1.1 407 Proxy Authentication Required\r\nX-Pelmerio-MAuthIV: " + iv + "\r\n\r\n"));
            // Stage two arrives on a second upstream connection with the same request.
            String stageTwo = upstreamExchange("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\npage");
            // The expected stage-two header is the request, then the IV header (with the space
            // before CRLF included), then the key header. The group captures the key's Base64
            // text.
            Matcher key = Pattern.compile(Pattern.quote(request) + "X-Pelmerio-MAuthIV:" + Pattern.quote(iv) + " \r\nX-Pelmerio-MAuthKey:(\\S+)\r\n\r\n").matcher(stageTwo);
            assertTrue(stageTwo, key.matches());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Decrypts with the same key and IV to prove what the proxy encrypted.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey.getBytes(), "AES"), new IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)));
            // The plaintext must be user and password joined by a colon, as in Basic login.
            assertEquals("alice:s3cret", new String(cipher.doFinal(Base64.decode(key.group(1), Base64.DEFAULT))));
            assertTrue(readAll(client.getInputStream()).endsWith("\r\n\r\npage"));
        }
        // A second request now takes one upstream exchange, and the reply reaches the client whole
        // and unchanged.
        try (Socket client = client(request + "\r\n")) {
            upstreamExchange("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
            assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok", readAll(client.getInputStream()));
        }
        // Accepting upstream here keeps that connection open, so the client side is read with
        // readHeader rather than readAll.
        try (Socket client = client("CONNECT localhost:443 HTTP/1.1\r\nHost: localhost:443\r\n\r\n");
             Socket upstream = filteringProxy.accept()) {
            readHeader(upstream.getInputStream());
            upstream.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            assertEquals("HTTP/1.1 200 Connection established\r\n\r\n", readHeader(client.getInputStream()));
        }
        try (Socket client = client(request + "\r\n")) {
            upstreamExchange("HTTP/1.1 403 Forbidden\r\n\r\n");
            // A 403 from upstream leaves the client with no bytes and a closed connection.
            assertEquals("", readAll(client.getInputStream()));
        }
    }

    private static ServerSocket origin(String address) throws Exception {
        ServerSocket origin = new ServerSocket(0, 50, InetAddress.getByName(address));
        origin.setSoTimeout(10000);
        return origin;
    }

    /** The request goes straight to the origin, a CONNECT as a tunnel both ways after "200 OK". */
    private void assertGoesStraightOut(ServerSocket origin, String request, String atOrigin) throws Exception {
        try (Socket client = client(request); Socket server = origin.accept()) {
            // For a CONNECT, the local proxy answers the client itself with 17 bytes, "HTTP/1.1
            // 200 OK" (15) plus two bare LFs, before tunnelling.
            if (request.startsWith("CONNECT")) {
                assertEquals("HTTP/1.1 200 OK\n\n", new String(client.getInputStream().readNBytes(17)));
                client.getOutputStream().write(atOrigin.getBytes());
            }
            // With ISO 8859-1 the character count equals the byte count, so readNBytes reads
            // exactly the expected text, body bytes above 0x7F included.
            assertEquals(atOrigin, new String(server.getInputStream().readNBytes(atOrigin.length()), StandardCharsets.ISO_8859_1));
            server.getOutputStream().write("reply".getBytes());
            // Closing the origin ends the stream, which lets readAll on the client return the
            // relayed reply.
            server.close();
            assertEquals("reply", readAll(client.getInputStream()));
        }
    }

    @Test
    public void bypassRulesSendRequestsStraightOut() throws Exception {
        // Each rule kind gets its own case: a domain pattern written with a port, a /32 address,
        // an MMS domain pattern, and a user-agent pattern.
        startProxy("bypassed.domains", "localhost:\\d+", "bypassed.addresses", "127.0.0.2/32",
                "bypassed.mms.domains", "127\\.0\\.0\\.3:\\d+", "bypassed.user.agents", "BypassAgent.*");
        try (ServerSocket one = origin("127.0.0.1"); ServerSocket two = origin("127.0.0.2"); ServerSocket three = origin("127.0.0.3")) {
            String host = "localhost:" + one.getLocalPort();
            try (Socket client = client("GET http://" + host + "/x HTTP/1.1\r\nHost: " + host + "\r\nX-Forwarded-Host: example.org\r\n\r\n");
                 Socket server = one.accept()) {
                // Sent straight out, the absolute target is cut to "/x", no login line is added,
                // and the other headers pass unchanged.
                assertEquals("GET /x HTTP/1.1\r\nHost: " + host + "\r\nX-Forwarded-Host: example.org\r\n\r\n", readHeader(server.getInputStream()));
                // A second request on the same client connection reaches the same origin
                // connection and is rewritten the same way.
                client.getOutputStream().write(("GET http://" + host + "/w HTTP/1.1\r\nHost: " + host + "\r\n\r\n").getBytes());
                assertEquals("GET /w HTTP/1.1\r\nHost: " + host + "\r\n\r\n", readHeader(server.getInputStream()));
            }
            host = "127.0.0.2:" + two.getLocalPort();
            assertGoesStraightOut(two, "CONNECT " + host + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n", "tunnel\r\n\r\n");
            host = "127.0.0.3:" + three.getLocalPort();
            assertGoesStraightOut(three, "CONNECT " + host + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n", "tunnel\r\n\r\n");
            host = "127.0.0.1:" + one.getLocalPort();
            // An origin-form POST with a two-byte body of 0xFF 0xFE must arrive at the origin byte
            // for byte, untouched.
            String agent = "POST /y HTTP/1.1\r\nHost: " + host + "\r\nUser-Agent: BypassAgent/1\r\nContent-Length: 2\r\n\r\n\u00ff\u00fe";
            assertGoesStraightOut(one, agent, agent);
        }
        // The second part runs a server built with isSimpleForwarder true, started directly
        // without the service.
        service.destroy();
        service = null;
        localPort = freePort();
        // Only local.port changes here, so the GET goes straight out with no bypass rule matching
        // it.
        overrideSettings("local.port", String.valueOf(localPort));
        HttpProxyForwarderServer forwarder = new HttpProxyForwarderServer(true);
        forwarder.start();
        try (ServerSocket one = origin("127.0.0.1")) {
            String host = "127.0.0.1:" + one.getLocalPort();
            assertGoesStraightOut(one, "GET http://" + host + "/z HTTP/1.1\r\nHost: " + host + "\r\n\r\n",
                    "GET /z HTTP/1.1\r\nHost: " + host + "\r\n\r\n");
        } finally {
            forwarder.stop();
        }
    }

    @Test
    public void blockedUserAgentIsClosedForItsDomainsWithNothingSentOut() throws Exception {
        // A blocked user agent combined with a listed domain must close the client without a
        // reply.
        startProxy("blocked.user.agents", "BadAgent.*", "blocked.user.agent.domains", "localhost");
        try (Socket client = client("GET http://localhost/x HTTP/1.1\r\nHost: localhost\r\nUser-Agent: BadAgent/2\r\n\r\n")) {
            assertEquals("", readAll(client.getInputStream()));
        }
        // The shorter timeout makes accept fail fast, proving nothing reached the filtering proxy.
        filteringProxy.setSoTimeout(1000);
        assertThrows(SocketTimeoutException.class, filteringProxy::accept);
    }

    @Test
    public void monitoredWhatsAppConnectionIsBypassedAndClosedWhenServerStops() throws Exception {
        startProxy("whatsapp.videos", "false", "whatsapp.addresses", "127.0.0.4/32");
        try (ServerSocket origin = origin("127.0.0.4")) {
            String host = "127.0.0.4:" + origin.getLocalPort();
            try (Socket client = client("CONNECT " + host + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n"); Socket server = origin.accept()) {
                assertEquals("HTTP/1.1 200 OK\n\n", new String(client.getInputStream().readNBytes(17)));
                client.getOutputStream().write("media\r\n\r\n".getBytes());
                assertEquals("media\r\n\r\n", readHeader(server.getInputStream()));
                // Destroying the service calls stop, which closes the monitored connection, so the
                // client reads end of stream with no bytes.
                service.destroy();
                service = null;
                assertEquals("", readAll(client.getInputStream()));
            }
        }
    }

    /** Waits for the network watch to set the proxy's block and the notification's title. */
    private static void waitForWatch(boolean blocked, String title) throws InterruptedException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        String shown = null;
        // Polls up to 100 times, about ten seconds. Idling the main looper lets posted work run,
        // and sleeping gives the background threads time.
        for (int i = 0; i < 100 && !(HttpProxyForwarderServer.internetBlocked == blocked && title.equals(shown)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Notification notification = shadowOf(manager).getNotification(PublicWorker.NOTIFICATION_ID);
            shown = notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        assertEquals(blocked, HttpProxyForwarderServer.internetBlocked);
        assertEquals(title, shown);
    }

    @Test
    public void refusedFilteringProxyStartsNetworkWatchAndUnreachableBypassGets500() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Starts with no active network; the original is kept so it can be restored later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startProxy("bypassed.domains", "localhost:\\d+");
        // Closing the filtering proxy makes connections to its port refused.
        filteringProxy.close();
        try (Socket client = client("GET http://localhost/ HTTP/1.1\r\nHost: localhost\r\n\r\n")) {
            // The reply is a bare status line ending in LF, not CRLF.
            assertTrue(readAll(client.getInputStream()).startsWith("HTTP/1.1 500\n"));
        }
        // Waits for the network watch to block the proxy and post the disabled title.
        waitForWatch(true, "Internet access disabled!");
        // Nothing listens on the closed filtering proxy's port, so this target is unreachable.
        String unreachable = "GET / HTTP/1.1\r\nHost: localhost:" + filteringProxy.getLocalPort() + "\r\n\r\n";
        try (Socket client = client(unreachable)) {
            // While blocked, the connection is closed at accept and nothing is read.
            assertEquals("", readAll(client.getInputStream()));
        }
        // Restoring the network must lift the block and switch the title.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        waitForWatch(false, "Filtering active");
        try (Socket client = client(unreachable)) {
            // Once unblocked, the same unreachable request gets the 500 reply again instead of an
            // empty close.
            assertTrue(readAll(client.getInputStream()).startsWith("HTTP/1.1 500\n"));
        }
    }
}
