/*
 * Stand-in for the provider's filtering proxy with AES login, for trying the program on this
 * machine; no package speaks this login. It does the handshake for real and hands every
 * authenticated request on to an ordinary HTTP proxy (tinyproxy) that does the filtering:
 * - a request from a client address that is not logged in, without a stage-two key, gets a 407
 *   carrying a new random IV in X-Pelmerio-MAuthIV;
 * - stage two (X-Pelmerio-MAuthIV with that IV and X-Pelmerio-MAuthKey) must decrypt, with the
 *   AES key and the IV, to user:password; then the address is logged in and the request goes on,
 *   else the client gets a 407 without an IV;
 * - requests from a logged-in address go on as they are.
 * Run: java stubs/AesLoginProxy.java LISTEN_PORT UPSTREAM_HOST:PORT AES_KEY USER PASSWORD
 */

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesLoginProxy {
    private static final String IV_HEADER = "X-Pelmerio-MAuthIV:";
    private static final String KEY_HEADER = "X-Pelmerio-MAuthKey:";
    private static final Map<InetAddress, String> issuedIvs = new ConcurrentHashMap<>();
    private static final Set<InetAddress> loggedIn = ConcurrentHashMap.newKeySet();
    private static String upstreamHost;
    private static int upstreamPort;
    private static byte[] aesKey;
    private static String login;

    public static void main(String[] args) throws Exception {
        String[] upstream = args[1].split(":");
        upstreamHost = upstream[0];
        upstreamPort = Integer.parseInt(upstream[1]);
        aesKey = args[2].getBytes(StandardCharsets.UTF_8);
        login = args[3] + ":" + args[4];
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("AES login proxy on " + server.getLocalSocketAddress() + ", handing on to " + args[1]);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    private static void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            StringBuilder forwarded = new StringBuilder();
            String iv = null;
            String key = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.startsWith(IV_HEADER)) {
                    iv = line.substring(IV_HEADER.length()).trim();
                } else if (line.startsWith(KEY_HEADER)) {
                    key = line.substring(KEY_HEADER.length()).trim();
                } else {
                    forwarded.append(line).append("\r\n");
                }
            }
            InetAddress address = c.getInetAddress();
            if (!loggedIn.contains(address)) {
                if (key == null || key.equals("0")) {
                    String newIv = Base64.getEncoder().encodeToString(SecureRandom.getSeed(16));
                    issuedIvs.put(address, newIv);
                    reply(out, "HTTP/1.1 407 Proxy Authentication Required\r\n" + IV_HEADER + " " + newIv + "\r\n");
                    return;
                }
                if (iv == null || !iv.equals(issuedIvs.get(address)) || !login.equals(decrypt(key, iv))) {
                    reply(out, "HTTP/1.1 407 Proxy Authentication Required\r\n");
                    return;
                }
                loggedIn.add(address);
                System.out.println("Logged in: " + address);
            }
            try (Socket upstream = new Socket(upstreamHost, upstreamPort)) {
                upstream.getOutputStream().write(forwarded.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                Thread toUpstream = new Thread(() -> pipe(in, upstream));
                toUpstream.start();
                upstream.getInputStream().transferTo(out);
            }
        } catch (Exception e) {
            System.out.println("Connection ended: " + e);
        }
    }

    private static String decrypt(String key, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(Base64.getMimeDecoder().decode(iv)));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(key)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static void pipe(InputStream in, Socket upstream) {
        try {
            in.transferTo(upstream.getOutputStream());
            upstream.shutdownOutput();
        } catch (Exception ignored) {
        }
    }

    private static void reply(OutputStream out, String header) throws Exception {
        out.write((header + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
