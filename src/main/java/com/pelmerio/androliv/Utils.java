package com.pelmerio.androliv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.inject.Inject;
import com.pelmerio.androliv.vpn.CertHelper;
import com.pelmerio.androliv.vpn.MainService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

import roboguice.RoboGuice;

import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.SimpleTimeLimiter;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;

public class Utils {
    /**
     * Resolved once, when Utils is first loaded, so the injector must be ready by then. The cast
     * needs the IConfigResolver binding to yield a ConfigResolver; a failing cast here would throw
     * during class initialization and leave Utils unusable.
     */
    public static final ConfigResolver configResolver = (ConfigResolver) RoboGuice.getInjector(PelmerioApplication.getAppContext()).getInstance(IConfigResolver.class);
    /**
     * Milliseconds. ConnectSocketToHost uses it when the caller passes zero or a negative timeout,
     * and it applies to each address tried, not to the whole call.
     */
    private static int DEFAULT_CONNECT_TIMEOUT_SINGLE = 5000;
    /**
     * Group 1 captures the status code, so "HTTP/1.1 407 Proxy Authentication Required" yields
     * "407". The ".?" accepts one optional character between "HTTP" and the version, and a space
     * must follow the code, so a bare "HTTP/1.1 200" does not match.
     */
    private static String HTTP_RESPONSE_CODE_REGEX = "HTTP.?1\\.\\d\\s(\\d+)\\s.*";
    public static Pattern httpResponseParserRegex = Pattern.compile(HTTP_RESPONSE_CODE_REGEX);
    /**
     * getProviderImage indexes this array from PROVIDER1 at position 0 to PROVIDER12 at position
     * 11, so inserting or reordering entries changes which icon each provider gets.
     */
    private static final int[] iconsDraw = {
            R.drawable.prov_jew,
            R.drawable.prov_netz,
            R.drawable.prov_vcf,
            R.drawable.prov_geder,
            R.drawable.prov_tag,
            R.drawable.prov_bh,
            R.drawable.prov_meshimer,
            R.drawable.prov_vcf_uk,
            R.drawable.prov_tag_uk,
            R.drawable.prov_vcf_ca,
            R.drawable.prov_tag_ca,
            R.drawable.prov_orbit
    };
    /**
     * Used with matches(), so the whole line must fit: version 1.0 or 1.1, then a code from 200 to
     * 208 or from 300 to 308. "HTTP/1.0 200 Connection established" matches; a 407 or 500 line
     * does not. Since "." does not match line terminators by default, callers must pass the line
     * without its CRLF, as GetIvResponse does by trimming and the reader loops do through
     * readLine.
     */
    private static String AUTH_OK_RESPONSE_REGEX = "HTTP.?1\\.[0-1]\\s[2-3]0[0-8].*";
    private static Pattern authOkRegex = Pattern.compile(AUTH_OK_RESPONSE_REGEX);
    /**
     * Accepts only status 407 on a 1.0 or 1.1 status line, again matched against the whole line.
     */
    private static String AUTH_REQUIRED_RESPONSE_REGEX = "HTTP.?1\\.[0-1]\\s407.*";
    private static Pattern authRequiredRegex = Pattern.compile(AUTH_REQUIRED_RESPONSE_REGEX);

    /**
     * Starts the upload on a new thread and always returns true at once. The real outcome reaches
     * res.extract on the uploader thread. The body is multipart/form-data with parts "username",
     * "password" and "file". The file part carries fileToUpload followed directly by fileToUpload2,
     * when present, with no separator between them.
     */
    public static boolean uploadFileToServer(final File fileToUpload, final File fileToUpload2, final String serverUrl, final String username, final String password, final String uploadFilename, final MainService.ResponseMainService res) {
        Thread uploader = new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays false unless the response body is read and holds the success marker, so
                // any exception on the way is reported as failure through res.
                boolean uploadRes = false;
                try {
                    DataOutputStream dos;
                    byte[] buffer;
                    int bytesRead;
                    int bufferSize;
                    // Caps each read and write at 1 MiB, so a large log file is streamed in chunks
                    // rather than loaded at once.
                    int maxBufferSize = 1024 * 1024;

                    HttpsURLConnection conn = (HttpsURLConnection) new URL(serverUrl).openConnection();
                    // The delimiter is 24 dashes plus the first 15 characters of a random UUID.
                    // Body lines prefix it with two more dashes, and the last one also ends with
                    // "--", as multipart requires.
                    String boundary = "------------------------" + UUID.randomUUID().toString().substring(0, 15);

                    // setDoOutput must be set before getOutputStream, which gives the request a
                    // body. Every request property must be in place before that call opens the
                    // connection.
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    dos = new DataOutputStream(conn.getOutputStream());
                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"username\"\r\n" + "\r\n" +
                            username + "\r\n");
                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"password\"\r\n" + "\r\n" +
                            password + "\r\n");
                    dos.writeBytes("--" + boundary + "\r\n");
                    // The filename sent is uploadFilename, not the local file's name, so the
                    // server sees one name even when two files are joined.
                    dos.writeBytes("Content-Disposition: form-data; name=\"file\";" +
                            " filename=\"" + uploadFilename + "\"\r\n");
                    // The file part is labelled text/plain whatever the files contain.
                    dos.writeBytes("Content-Type: text/plain" + "\r\n" + "\r\n");

                    FileInputStream fis = new FileInputStream(fileToUpload);
                    // Each read asks for the smaller of available() and 1 MiB. The loop stops once
                    // a read returns 0 or -1, which also happens when available() reports nothing
                    // and the requested length becomes 0.
                    bufferSize = Math.min(fis.available(), maxBufferSize);
                    buffer = new byte[bufferSize];
                    bytesRead = fis.read(buffer, 0, bufferSize);
                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bufferSize);
                        bufferSize = Math.min(fis.available(), maxBufferSize);
                        bytesRead = fis.read(buffer, 0, bufferSize);
                    }
                    fis.close();
                    // Errors from the second file are caught here, inside the outer try, so a
                    // missing second file still lets the request finish with the first file's
                    // bytes alone.
                    try {
                        if (fileToUpload2 != null) {
                            FileInputStream fis2 = new FileInputStream(fileToUpload2);
                            bufferSize = Math.min(fis2.available(), maxBufferSize);
                            buffer = new byte[bufferSize];
                            bytesRead = fis2.read(buffer, 0, bufferSize);
                            while (bytesRead > 0) {
                                dos.write(buffer, 0, bufferSize);
                                bufferSize = Math.min(fis2.available(), maxBufferSize);
                                bytesRead = fis2.read(buffer, 0, bufferSize);
                            }
                            fis2.close();
                        }
                    } catch (Exception e) {
                        LLog.D(LLog.GetLogCategory(), "Failed to upload second log file. It's probably not there." + e.toString());
                    }

                    // The CRLF ends the file part's content, and the closing delimiter with its
                    // trailing "--" tells the server no parts follow.
                    dos.writeBytes("\r\n");
                    dos.writeBytes("--" + boundary + "--\r\n");

                    // getInputStream completes the request and waits for the reply. For an error
                    // status HttpURLConnection throws here, so the outer catch reports false.
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    String strResponse = IOUtils.toString(in, "UTF-8");
                    LLog.D(LLog.GetLogCategory(), "Response Code for upload file: " + conn.getResponseCode() + " response is: " + strResponse + " " + serverUrl);
                    // The outcome depends only on this exact substring in the reply text, not on
                    // the HTTP status, so a body with "\"success\": true" (with a space) counts as
                    // failure.
                    uploadRes = strResponse.contains("\"success\":true");
                } catch (Exception e) {
                    LLog.E(LLog.GetLogCategory(), "Failed to upload file " +
                            fileToUpload.getAbsolutePath() + " to server " + serverUrl +
                            " for user " + username + ". Error:", e);
                }
                // res.extract runs on the uploader thread after the attempt ends; with a null res
                // the result is dropped.
                if (res != null) {
                    res.extract(uploadRes);
                }
            }
        });
        uploader.start();
        // The return value is true even when the upload later fails; only res learns the outcome.
        return true;
    }

    /**
     * Returns true only when the whole string is a 2xx or 3xx status line as described at
     * authOkRegex. A null argument makes matcher() throw, which the catch turns into false.
     */
    public static boolean isResponseSuccessful(String response) {
        try {
            Matcher m = authOkRegex.matcher(response);
            return m.matches();
        } catch (Exception e) {
            LLog.E(LLog.GetLogCategory(), "Failed to match response: " + e.toString());
            return false;
        }
    }

    /**
     * Same shape as isResponseSuccessful but for a 407 status line; GetIvResponse uses it to spot
     * the proxy asking for credentials.
     */
    static boolean isResponseAuthRequired(String response) {
        try {
            Matcher m = authRequiredRegex.matcher(response);
            return m.matches();
        } catch (Exception e) {
            LLog.E(LLog.GetLogCategory(), "Failed to match response for authentication: " + e.toString());
            return false;
        }
    }

    public static int parseIp(String address) {
        int result = 0;
        int octet = 0;

        // Pattern.quote is needed because split takes a regular expression, where a bare "." would
        // match every character.
        for (String token : address.split(Pattern.quote("."))) {
            // Shifting before each OR places later tokens in lower bytes. With more than four
            // tokens the earliest ones are shifted out, and octets are not range-checked, so a
            // value over 255 spills into the byte above.
            result <<= 8;
            // A token that is not a decimal number throws NumberFormatException to the caller.
            octet = Integer.parseInt(token);
            result |= octet;
        }

        return result;
    }

    /**
     * Four characters drawn from the ten digits, e.g. "0427". It stays a string so leading zeros
     * survive, giving 10,000 possible values.
     */
    public static String createRandomPass() {
        return RandomStringUtils.random(4, "0123456789");
    }

    public static void showAlertWithText(int textId, Activity currentActivity) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(currentActivity);
        dlg.setMessage(currentActivity.getString(textId));
        dlg.show();
    }

    /**
     * True when any line contains any of the given tokens anywhere, not only at its start, so a
     * line such as "Referer: /GET" also counts as a method match.
     */
    private static boolean findHeaders(String[] lines, String[] headers) {
        for (String line : lines) {
            for (String header : headers) {
                if (line.lastIndexOf(header) != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the first length bytes of request, decodes them as ASCII and splits on CRLF; a length
     * above request.length throws ArrayIndexOutOfBoundsException. split drops trailing empty
     * strings, so bytes ending in the blank line that closes the headers leave no empty entry,
     * while body bytes within length become further entries.
     */
    private static String[] createHeaderLines(byte[] request, int length) throws UnsupportedEncodingException {
        final byte[] header = new byte[length];
        for (int i = 0; i < length; ++i)
            header[i] = request[i];
        String requestString = new String(header, "ASCII");
        return requestString.split("\r\n");
    }

    /**
     * Returns null on timeout, read error or end of stream. The response loops below stop at null,
     * so a silent proxy ends them after timeoutSeconds. A new single-thread executor is created
     * for every call and shut down before it returns.
     */
    public static String readLineWithTimeout(final BufferedReader reader, int timeoutSeconds) {
        String line = null;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // SimpleTimeLimiter runs each call on this executor's single thread while the caller waits
        // up to timeoutSeconds.
        SimpleTimeLimiter timeLimiter = SimpleTimeLimiter.create(executor);
        try {
            Callable<String> readLine = new Callable<String>() {
                public String call() {
                    try {
                        return reader.readLine();
                    } catch (Exception e) {
                        LLog.E(LLog.GetLogCategory(), "Failed to read line:" + e.toString());
                    }
                    return null;
                }
            };

            // On timeout callWithTimeout throws TimeoutException, which the catch logs, leaving
            // line null. The read task's own exceptions are already turned into null inside
            // call().
            line = timeLimiter.callWithTimeout(readLine, timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            LLog.E(LLog.GetLogCategory(), "Failed to call readline on buffered reader with timeout. Error = " + e.toString());
        }
        // shutdown() stops new tasks but does not wait for a read still in progress on the worker
        // thread.
        executor.shutdown();
        return line;
    }

    public static String getHTTPConnectHostFromIP(InetAddress ip, int port) {
        String host;
        if (ip instanceof Inet6Address)
            host = "[" + ip.toString().split("/")[1].replace("]", "").replace("[", "") + "]:" + String.valueOf(port);
        else
            host = ip.toString().split("/")[1] + ":" + String.valueOf(port);
        return host;
    }

    /**
     * Reads one byte at a time until a CR followed by LF, or until end of stream, and returns the
     * text including that "\r\n". Each byte becomes one char by its value, so non-ASCII bytes are
     * not decoded as UTF-8.
     */
    public static String readLineFromInputStream(InputStream in, ByteArrayOutputStream copyTo) throws IOException {
        StringBuilder sb = new StringBuilder();

        // c and prev start at 0 so the loop condition holds on the first pass.
        int c = 0;

        int prev = 0;
        byte[] cb = new byte[1];
        while (c != -1 && !(prev == 13 && c == 10)) {
            prev = c;
            c = in.read();
            sb.append((char) c);
            // copyTo receives every real byte, CRLF included, but not the end-of-stream marker, so
            // it holds an exact copy of what was consumed.
            if (c >= 0 && copyTo != null) {
                cb[0] = (byte) c;
                copyTo.write(cb, 0, 1);
            }
        }

        return sb.toString();
    }

    public static void createIcon(Activity activity) {
        try {
            ContentFilterProviders provider = ConfigurationChecker.getInstance().getSelectedProvider();

            switch (provider) {
                case PROVIDER0:
                    break;
                case PROVIDER1:
                    break;
                case PROVIDER2:
                    break;
                case PROVIDER3:
                case PROVIDER4:
                case PROVIDER5:
                case PROVIDER6:
                case PROVIDER7:
                case PROVIDER8:
                case PROVIDER9:
                case PROVIDER10:
                case PROVIDER11:
                    break;
                case PROVIDER12:
                    break;
                case PROVIDER13:
                    break;
            }

        } catch (Exception e) {
            LLog.E(LLog.GetLogCategory(), "Failed to creat icon:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Maps the stored provider to a drawable id through iconsDraw. PROVIDER0 and PROVIDER13 to
     * PROVIDER21 have no icon, and any exception also leads to the final 0, so 0 means no image.
     */
    public static int getProviderImage() {
        try {
            ContentFilterProviders provider = ConfigurationChecker.getInstance().getSelectedProvider();

            switch (provider) {
                case PROVIDER0:
                    break;

                case PROVIDER1:
                    return iconsDraw[0];
                case PROVIDER2:
                    return iconsDraw[1];

                case PROVIDER3:
                    return iconsDraw[2];
                case PROVIDER4:
                    return iconsDraw[3];
                case PROVIDER5:
                    return iconsDraw[4];
                case PROVIDER6:
                    return iconsDraw[5];
                case PROVIDER7:
                    return iconsDraw[6];
                case PROVIDER8:
                    return iconsDraw[7];
                case PROVIDER9:
                    return iconsDraw[8];
                case PROVIDER10:
                    return iconsDraw[9];
                case PROVIDER11:
                    return iconsDraw[10];

                case PROVIDER12:
                    return iconsDraw[11];

            }

        } catch (Exception e) {
            LLog.E(LLog.GetLogCategory(), "Failed to get provider image:" + e.toString());
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * Resolves hostName and tries each returned address in order, returning the first connected
     * result. It returns null when the lookup fails or no address connects.
     */
    public static ConnectionResult ConnectSocketToHost(String hostName, int port, int timeOutMillis, ConnectSocketProtect sock) {
        LLog.I(LLog.GetLogCategory(), "Trying to connect to " + hostName + " on port " + String.valueOf(port) + ". timeout=" + String.valueOf(timeOutMillis));

        ConnectionResult res = null;
        // The timeout applies per address, so three addresses with the 5000 ms default can take up
        // to 15 seconds in all.
        if (timeOutMillis <= 0) {
            timeOutMillis = DEFAULT_CONNECT_TIMEOUT_SINGLE;
        }

        InetAddress[] ips = null;
        try {
            // An IP literal is returned as is without a DNS lookup; a host name may resolve to
            // several IPv4 and IPv6 addresses.
            ips = InetAddress.getAllByName(hostName);
        } catch (Exception e) {
            LLog.W(LLog.GetLogCategory(), "Failed to lookup addresses for host: " + hostName + ". Error = " + e.toString());
            return null;
        }

       boolean success = false;
        for (InetAddress address :
                ips) {
            try {
                // A fresh result is built for each attempt. On failure its socket and channel are
                // closed before the next address, so only the returned result holds an open
                // connection.
                res = new ConnectionResult();

                res.channel = SocketChannel.open();
                res.connectionSocket = res.channel.socket();

                // protect runs before connect, so whatever the hook does to the socket is in place
                // for the connection attempt itself.
                if (sock != null) {
                    sock.protect(res.connectionSocket);
                }
                // The channel is still in its default blocking mode. connect throws on timeout or
                // refusal, which moves on to the next address.
                res.connectionSocket.connect(new InetSocketAddress(address, port), timeOutMillis);

                LLog.I(LLog.GetLogCategory(), "Connected to host " + hostName + " ip address " + address.toString());
                success = true;
                break;
            } catch (Exception e) {
                LLog.I(LLog.GetLogCategory(), "Failed to connect to host " + hostName + " ip address " + address.toString() + ". Error = " + e.toString());
                try {
                    if (res != null) {
                        if (res.connectionSocket!=null) {
                            res.connectionSocket.close();
                        }
                        if (res.channel!=null) {
                            res.channel.close();
                        }
                    }

                } catch (Exception ignored) {
                }
            }
        }

        // On success the caller owns the open channel and socket and is responsible for closing
        // them.
        if (success) {
            return res;
        }
        LLog.W(LLog.GetLogCategory(), "Failed to connect to any address of the host: " + hostName + " on port " + String.valueOf(port));

        return null;
    }

    /**
     * Despite the name, each entry is compared with equals, so "*" or "?" have no special meaning.
     * A null array gives false; a null testVal throws as soon as an entry is checked.
     */
    static boolean stringMatchesGlobs(String testVal, String[] globs) {
        if (globs == null) {
            return false;
        }
        for (String glob : globs) {
            if (testVal.equals(glob)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same exact-match check over an ArrayList; a null list gives false.
     */
    static boolean stringMatchesGlobs2(String testVal, ArrayList<String> globs) {
        if (globs == null) {
            return false;
        }
        for (String glob : globs) {
            if (testVal.equals(glob)) {
                return true;
            }
        }
        return false;
    }

    public static class LocationWifiFilter {
        /**
         * Method tokens for findHeaders, which looks for them as substrings anywhere in any line.
         */
        private static final String[] HEADERS = {
                "POST",
                "GET",
                "OPTIONS",
                "HEAD",
                "DELETE",
                "TRACE",
                "CONNECT",
        };
        private static final String PATTERN = "X-Requested-With:";

        /**
         * Returns true when the captured bytes hold any method token and some line carries
         * "X-Requested-With: " followed by a value. Any exception, such as a length beyond the
         * array, gives false.
         */
        public boolean findLocationWifi(byte[] request, int length) {
            try {
                String[] headerLines = Utils.createHeaderLines(request, length);
                if (Utils.findHeaders(headerLines, HEADERS)) {
                    return findPattern(headerLines);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * lastIndexOf only picks candidate lines; the regex then needs a space right after the
         * colon. "X-Requested-With:app" without the space is passed over and later lines are still
         * checked, while ".*" also accepts an empty value after the space.
         */
        private boolean findPattern(String[] headerLines) {
            for (String line : headerLines) {
                if (line.lastIndexOf(PATTERN) != -1) {
                    Pattern pattern = Pattern.compile("(" + PATTERN + " )(.*)");
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static class AesAuth {
        /**
         * Used with matches(), so the header name must start the trimmed line and match case
         * exactly. Group 2 holds the value, which is trimmed afterwards because it keeps any
         * leading space.
         */
        private static Pattern iv_pattern = Pattern.compile("(X-Pelmerio-MAuthIV:)(.*)");
        /**
         * Group 2 is everything after the colon and spaces. GetIvResponse parses it with
         * Integer.parseInt, so a non-numeric value throws into its catch and the method returns
         * whatever iv held.
         */
        private static Pattern content_length_pattern = Pattern.compile("(Content-Length:)\\s*(.*)");

        /**
         * Reads a proxy response to the stage-one request. It returns "1" once a success status
         * line was seen, or once the stream ended before any header line. It returns the
         * X-Pelmerio-MAuthIV value once that header and a 407 status line were both seen, in
         * either order. Otherwise it returns whatever iv holds when the headers end: the IV if
         * only its header came, or "0" if nothing matched.
         */
        static String GetIvResponse(InputStream inputStream, ByteArrayOutputStream copyTo) {
            // "0" means nothing usable was found; it is replaced by the IV value or by "1" below.
            String iv = "0";
            boolean isReadingHeaders = true;
            String line = null;
            // count only throttles logging to every 100th line.
            int count = 0;
            boolean sawAuthReq = false;
            boolean sawContinueReq = false;
            boolean sawDone = false;
            int contentLength = 0;
            try {
                // readLineFromInputStream never returns null, so this loop ends only through
                // break, return or an exception.
                while ((line = readLineFromInputStream(inputStream, copyTo)) != null) {
                    if ((++count) % 100 == 0) {
                        LLog.V(LLog.GetLogCategory(), "Aes vector: response:" + line);
                    }

                    // The label lets break headerLine skip the continue and jump to the decisions
                    // after the if-else, while the plain continue reads the next header line.
                    headerLine:
                    if (line.indexOf("\r\n") >= 0) {
                        line = line.trim();
                        // The blank line after the headers leads straight to the decision below
                        // with the flags gathered so far.
                        if (line.length() == 0) {
                            LLog.D(LLog.GetLogCategory(), "Header finished, gonna exit with what we have.");
                            break headerLine;
                        }
                        Matcher matcher = iv_pattern.matcher(line);
                        // Trace: the status line "HTTP/1.0 407 Proxy Authentication Required" sets
                        // sawAuthReq. When the IV header with value " abc=" follows, group 2 is
                        // trimmed to "abc=", sawContinueReq is set, and the break leads to the
                        // return of "abc=" below.
                        if (matcher.matches()) {
                            iv = matcher.group(2);
                            iv = iv.trim();
                            LLog.D(LLog.GetLogCategory(), "Authentication required, found IV:" + iv);
                            if (sawAuthReq) {
                                LLog.D(LLog.GetLogCategory(), "Authentication required, no need to read entire response, we have what we need.");
                                sawContinueReq = true;
                                break headerLine;
                            }
                            sawContinueReq = true;
                        }
                        // Mirrors the IV branch for the other order: if the IV header came first,
                        // the 407 line ends header reading at once.
                        if (Utils.isResponseAuthRequired(line)) {
                            LLog.V(LLog.GetLogCategory(), "Aes vector: Matches auth required for response:" + line);
                            if (sawContinueReq) {
                                LLog.D(LLog.GetLogCategory(), "Authentication required, no need to read entire response.");
                                sawAuthReq = true;
                                break headerLine;
                            }
                            sawAuthReq = true;
                        }
                        // A success status does not stop reading; the loop goes on until the blank
                        // line or end of stream, picking up Content-Length on the way.
                        if (Utils.isResponseSuccessful(line)) {
                            LLog.V(LLog.GetLogCategory(), "Aes vector: Matches success for response:" + line);
                            sawDone = true;
                        }

                        Matcher m = content_length_pattern.matcher(line);
                        if (m.matches()) {
                            contentLength = Integer.parseInt(m.group(2));
                            LLog.D(LLog.GetLogCategory(), "Found content-length of " + contentLength);
                        }

                        // Marks that at least one complete line was read, so a later end of stream
                        // no longer counts as an immediate success.
                        isReadingHeaders = false;
                        continue;
                    } else {
                        if (isReadingHeaders) {
                            sawDone = true;
                        }
                        LLog.D(LLog.GetLogCategory(), "Finished reading header on line:" + line);
                    }
                    // Example: with Content-Length 2500 and copyTo set, reads ask for 1024, 1024
                    // and 452 bytes; then the requested length is 0, read returns 0 and the copy
                    // stops. An earlier end of stream also stops it.
                    if (sawDone) {
                        if (contentLength > 0 && copyTo != null) {
                            LLog.D(LLog.GetLogCategory(), "Reading rest of content-length of " + contentLength);
                            byte[] buffer = new byte[1024];
                            int readCount = Ints.min(buffer.length, contentLength);
                            while (true) {
                                readCount = inputStream.read(buffer, 0, readCount);
                                if (readCount <= 0) {
                                    break;
                                }
                                copyTo.write(buffer, 0, readCount);
                                contentLength -= readCount;
                                readCount = Ints.min(buffer.length, contentLength);
                            }
                        }

                        // "1" marks a finished exchange without a credential challenge and
                        // replaces any IV seen before.
                        iv = "1";
                        break;
                    }
                    // We have both the auth-required status and the iv.
                    if (sawAuthReq && sawContinueReq) {
                        LLog.D(LLog.GetLogCategory(), "Returning with authentication required:" + iv);
                        return iv;
                    }
                    // Any other outcome leaves the loop after the first header block; bytes after
                    // it stay unread on the stream.
                    break;
                }
            } catch (Exception e) {
                LLog.E(LLog.GetLogCategory(), "Failed to read server response for aes authentication.", e);
            }

            if (iv.equals("0")) {
                LLog.I(LLog.GetLogCategory(), "Server did not respond to aes auth.");
            }
            return iv;
        }

        /**
         * Writes the whole request and flushes before reading, so the proxy has all of it before
         * GetIvResponse waits. copyTo is null here, so no body is copied or read. bout is not
         * closed, since closing a socket's output stream closes the socket.
         */
        static String GetIvResponseFromRequest(Socket sock, byte[] request, Writer out) {
            BufferedOutputStream bout = null;

            try {
                bout = new BufferedOutputStream(sock.getOutputStream());
                bout.write(request);
                bout.flush();
                return GetIvResponse(sock.getInputStream(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any write or read error yields "0", the same value as a reply with nothing usable.
            return "0";
        }

        public static String GetIvConnectRequest(Socket sock, String ip_port) {
            // Creates a Proxy CONNECT request
            String ret = "CONNECT " + ip_port + " HTTP/1.0\r\n";
            ret += getHeaderAuthStage1() + "\r\n";
            try {
                // getOutputStream can throw on a closed socket, which also yields "0".
                return AesAuth.GetIvResponseFromRequest(sock, ret.getBytes(), new OutputStreamWriter(sock.getOutputStream()));
            } catch (Exception e) {
                return "0";
            }

        }

        /**
         * Same stage-one exchange as GetIvConnectRequest but as a GET, with url placed on the
         * request line exactly as given.
         */
        public static String GetIv4GetRequest(Socket sock, String url) {
            String ret = "GET " + url + " HTTP/1.0\r\n";
            ret += getHeaderAuthStage1() + "\r\n";
            try {
                return AesAuth.GetIvResponseFromRequest(sock, ret.getBytes(), new OutputStreamWriter(sock.getOutputStream()));
            } catch (Exception e) {
                return "0";
            }
        }

        /**
         * Builds the two stage-two header lines: the IV as received and the credentials encrypted
         * under iv_key_result. The IV line carries a space before its CRLF. If encryption fails,
         * the key header is sent with an empty value.
         */
        static String getHeaderAuthStage2(String userName, String userPass, String iv_key_result, String aesiv) {
            String retString = "";
            String aeskey = generateEncryptedData(aesiv, userName, userPass, iv_key_result);
            retString += "X-Pelmerio-MAuthIV:" + aesiv + " \r\n";
            retString += "X-Pelmerio-MAuthKey:" + aeskey + "\r\n";

            return retString;
        }

        /**
         * Encrypts "userName:userPassword" as UTF-8 with AES in CBC mode. aesiv must be Base64
         * that decodes to 16 bytes, and passKey's bytes must number 16, 24 or 32; otherwise init
         * throws and "" is returned. Example: "alice:1234" is 10 bytes, padded to one 16-byte
         * block, giving 24 Base64 characters.
         */
        public static String generateEncryptedData(String aesiv, String userName, String userPassword, String passKey) {
            String result = "";
            try {
                String data_before_encryption = userName + ":" + userPassword;

                byte[] iv_bytes = Base64.decode(aesiv.getBytes(), Base64.DEFAULT);
                // getBytes() uses the platform default charset, so non-ASCII key characters change
                // the key's byte length.
                byte[] aes_key_bytes = passKey.getBytes();


                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

                SecretKeySpec secretKeySpec = new SecretKeySpec(aes_key_bytes, "AES");
                IvParameterSpec ivspec = new IvParameterSpec(iv_bytes);
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivspec);

                byte[] enc = cipher.doFinal(data_before_encryption.getBytes("UTF-8"));

                // Base64.DEFAULT ends the text with a newline. trim removes it so
                // the value fits on one header line.
                result = Base64.encodeToString(enc, Base64.DEFAULT).trim();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Sends a stage-two CONNECT for host and port and waits for a success status line. The
         * callback, when given, gets the same result; on an exception it is not called and the
         * method returns false.
         */
        public static boolean sendRequest(Socket sock, InetAddress host, int port, String userName, String userPass, String iv_key_result, String aesiv, AesAuthResponse responseCallback) {
            try {

                String ip_port = getHTTPConnectHostFromIP(host, port);
                // Creates a Proxy CONNECT request
                String ret = "CONNECT " + ip_port + " HTTP/1.0\r\n";
                ret += getHeaderAuthStage2(userName, userPass, iv_key_result, aesiv) + "\r\n";

                PrintWriter ws = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()));
                // rr buffers ahead, so bytes after the success line may already sit in its buffer
                // rather than on the socket.
                BufferedReader rr = new BufferedReader(new InputStreamReader(sock.getInputStream()));

                ws.print(ret);
                ws.flush();

                boolean ok_done = false;

                String line = null;
                // The logged request includes the encrypted key header, with CRLFs shown as '#'.
                LLog.D(LLog.GetLogCategory(), "Aes sending data: " + ret.replace("\r\n", "#"));
                // Each line gets 30 seconds. Lines that are not a success status, such as a 407
                // reply's headers, are skipped, so a failed reply ends only when the stream closes
                // or a wait runs out.
                while ((line = Utils.readLineWithTimeout(rr, 30)) != null) {
                    if (Utils.isResponseSuccessful(line)) {
                        LLog.D(LLog.GetLogCategory(), "Aes receiving successful data: " + line.replace("\r\n", "#"));
                        ok_done = true;
                        break;
                    }
                    LLog.D(LLog.GetLogCategory(), "Aes receiving data: " + line.replace("\r\n", "#"));
                }

                if (responseCallback!=null)
                {
                    if (ok_done)
                        responseCallback.isOk(true);
                    else
                        responseCallback.isOk(false);
                }

                return ok_done;
            } catch (Exception e) {
                LLog.E(LLog.GetLogCategory(), "Reading response from proxy server for aes auth: exception:" + e.toString());
                e.printStackTrace();
            }
            return false;
        }

        /**
         * The stage-one marker: the key header with the fixed value "0". Stage two sends the same
         * header name with the encrypted value.
         */
        static String getHeaderAuthStage1() {
            return "X-Pelmerio-MAuthKey: 0" + "\r\n";
        }

        interface AesAuthResponse {
            void isOk(boolean isAuthenticated);
        }
    }

    static class NormalAuth {
        /**
         * Sends a GET for url with Basic proxy credentials in one request and reports whether a
         * 2xx or 3xx status line arrives. Without an exception the callback is called exactly
         * once, with true or false; with one it is not called.
         */
        public static boolean sendGetRequest(Socket sock, String url, String userName, String userPass, AuthResponse responseCallback) {
            try {
                // NO_WRAP keeps the Base64 on one header line: "user:pw" becomes "dXNlcjpwdw==".
                byte[] data = Base64.encode((userName + ":" + userPass).getBytes(), Base64.NO_WRAP);
                // Creates a GET request carrying the proxy credentials
                String ret = "GET " + url + " HTTP/1.0\r\n";
                // This header already ends the request with a blank line, so nothing else is sent.
                ret += "Proxy-Authorization: Basic " + new String(data) + "\r\n\r\n";
                PrintWriter ws = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()));
                BufferedReader rr = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                ws.print(ret);
                ws.flush();

                boolean ok_done = false;
                String line = null;
                // As in the AES exchange, non-success lines are read on until the stream ends or a
                // 30-second wait runs out.
                while ((line = Utils.readLineWithTimeout(rr, 30)) != null) {
                    LLog.D(LLog.GetLogCategory(), "Read response from proxy server:" + line);
                    if (Utils.isResponseSuccessful(line)) {
                        ok_done = true;
                        if (responseCallback!=null)
                            responseCallback.isOk(true);
                        break;
                    }
                }
                if (!ok_done) {
                    LLog.W(LLog.GetLogCategory(), "Reading response from proxy server: auth FAILED");
                    if (responseCallback!=null)
                        responseCallback.isOk(false);
                }
                return ok_done;
            } catch (Exception e) {
                LLog.E(LLog.GetLogCategory(), "Reading response from proxy server: exception:" + e.toString());
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Gives the same Basic header line as sendGetRequest builds inline, ending in a single
         * CRLF so the caller adds only the final blank line.
         */
        static String getHeaderAuth(String userName, String userPass) {
            String userPassPlain = userName + ":" + userPass;
            byte[] data = Base64.encode(userPassPlain.getBytes(), Base64.NO_WRAP);
            LLog.V("ProxyServer", "Auth request to proxy server: " + userName);
            return "Proxy-Authorization: Basic " + new String(data) + "\r\n";
        }

        /**
         * Turns host and port into CONNECT's host:port form, with brackets for IPv6, then
         * delegates.
         */
        public static boolean sendRequest(Socket sock, InetAddress host, int port, String userName, String userPass, AuthResponse responseCallback) {
            String ip_port = Utils.getHTTPConnectHostFromIP(host, port);

            return sendRequest(sock, ip_port, userName, userPass, responseCallback);
        }

        /**
         * Same handshake as sendGetRequest but as CONNECT ip_port; the same once-only callback
         * rule holds.
         */
        static boolean sendRequest(Socket sock, String ip_port, String userName, String userPass, AuthResponse responseCallback) {
            try {
                // Creates a Proxy CONNECT request
                String ret = "CONNECT " + ip_port + " HTTP/1.0\r\n";
                ret += getHeaderAuth(userName, userPass) + "\r\n";
                PrintWriter ws = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()));
                BufferedReader rr = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                ws.print(ret);
                ws.flush();

                boolean ok_done = false;
                String line = null;
                while ((line = Utils.readLineWithTimeout(rr, 30)) != null) {
                    LLog.D(LLog.GetLogCategory(), "Read response from proxy server 2:" + line);
                    if (Utils.isResponseSuccessful(line)) {
                        ok_done = true;
                        if (responseCallback!=null)
                            responseCallback.isOk(true);
                        LLog.D(LLog.GetLogCategory(), "Reading response from proxy server: auth SUCCESS");
                        break;
                    }
                }
                if (!ok_done) {
                    LLog.W(LLog.GetLogCategory(), "Reading response from proxy server: auth FAILED");
                    if (responseCallback!=null)
                        responseCallback.isOk(false);
                }
                return ok_done;
            } catch (Exception e) {
                LLog.E(LLog.GetLogCategory(), "Reading response from proxy server: exception:" + e.toString());
                e.printStackTrace();
            }
            return false;
        }

        public interface AuthResponse {
            void isOk(boolean isAuthenticated);
        }
    }

    public static class PhoneAppsPackages {
        private Object lock = new Object();
        /**
         * Every system package plus the home-screen package; hasSystemPackage checks this list.
         */
        ArrayList<String> systemApps = new ArrayList<>();
        /**
         * Only system packages that have a launch intent; getJsonSystemApps reports this list.
         */
        ArrayList<String> systemAppsSendToServer = new ArrayList<>();
        /**
         * Packages without FLAG_SYSTEM; getJsonUserApps reports this list.
         */
        ArrayList<String> userApps = new ArrayList<>();

        /**
         * This app's own package, left out of both JSON lists.
         */
        private final String appPName = PelmerioApplication.getAppContext().getPackageName();

        /**
         * The lists are filled at construction; later installs appear only after refresh is called
         * again.
         */
        public PhoneAppsPackages() {
            refresh();
        }

        /**
         * systemApps, systemAppsSendToServer and userApps are replaced at the start. If anything
         * below throws, they stay partly filled until the next refresh.
         */
        void refresh() {
            try {
                PackageManager p = PelmerioApplication.getAppContext().getPackageManager();
                List<ApplicationInfo> ainfos = p.getInstalledApplications(PackageManager.GET_META_DATA);
                systemApps = new ArrayList<String>();
                systemAppsSendToServer = new ArrayList<String>();
                userApps = new ArrayList<String>();

                Intent homeIntent = new Intent();
                homeIntent.setAction(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);

                // The package that handles the home intent is added first, whether or not it is a
                // system app, so hasSystemPackage reports it as system; a system launcher then
                // appears twice in systemApps.
                ResolveInfo resolveInfo = p.resolveActivity(homeIntent, 0);
                systemApps.add(resolveInfo.activityInfo.packageName);

                for (int index = 0; index < ainfos.size(); ++index) {
                    ApplicationInfo info = ainfos.get(index);

                    // FLAG_SYSTEM decides the split. A system package goes into the server list
                    // only when getLaunchIntentForPackage returns an intent for it.
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) { //preinstalled apps
                        Intent pinfoIntent = p.getLaunchIntentForPackage(info.packageName);
                        if (pinfoIntent != null) {
                            systemAppsSendToServer.add(info.packageName);
                        }
                        systemApps.add(info.packageName);
                    } else {
                        userApps.add(info.packageName); //install apps
                    }
                }
            } catch (Exception e) {
                LLog.E(LLog.GetLogCategory(), "Failed to refresh system apps:" + e.toString());
            }
        }

        /**
         * Output has the shape {"values":["com.example.a","com.example.b"]}, or {"values":[]} when
         * nothing is left; JSONArray handles the escaping.
         */
        public String getJsonSystemApps() {
            JSONArray arr = new JSONArray();
            for (String i : systemAppsSendToServer) {
                if (!appPName.equals(i))
                    arr.put(i);
            }
            return "{\"values\":" + arr.toString() + "}";
        }

        /**
         * Same shape as getJsonSystemApps, built from userApps.
         */
        public String getJsonUserApps() {
            JSONArray arr = new JSONArray();
            for (String i : userApps) {
                if (!appPName.equals(i))
                    arr.put(i);
            }
            return "{\"values\":" + arr.toString() + "}";
        }

        /**
         * Exact string match by linear scan; a null name gives false.
         */
        public boolean hasSystemPackage(String packageName) {
            for (String i : systemApps) {
                if (i.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class XRequestFilter {
        private static final String[] HEADERS = {
                "POST",
                "GET",
                "OPTIONS",
                "HEAD",
                "DELETE",
                "TRACE",
                "CONNECT",
        };
        private static final String FROM_APP_WEBVIEW_REQUEST = "X-Requested-With:";
        @Inject
        private IConfigResolver configResolver;

        /**
         * Injection in the constructor fills configResolver, so the injector must exist before the
         * first instance is made.
         */
        public XRequestFilter() {
            RoboGuice.getInjector(PelmerioApplication.getAppContext()).injectMembers(this);
        }

        private String findApplicationId(String[] headerLines) {
            for (String line : headerLines) {
                if (line.lastIndexOf(FROM_APP_WEBVIEW_REQUEST) != -1) {
                    Pattern pattern = Pattern.compile("(" + FROM_APP_WEBVIEW_REQUEST + " )(.*)");
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        String applicationPackage = matcher.group(2);
                        if (applicationPackage != "") {
                            return applicationPackage;
                        }
                    }
                    break;
                }
            }
            return "";
        }

    }

    /**
     * ConnectSocketToHost calls protect on each new socket before connecting it.
     */
    public interface ConnectSocketProtect {
        void protect(Socket sock);
    }

    /**
     * Filled by ConnectSocketToHost, whose caller then owns the open socket and channel.
     */
    public static class ConnectionResult {
        public Socket connectionSocket;
        public SocketChannel channel;
        public InetAddress address;
    }

    /**
     * Lazily created singleton whose injected SharedPreferences hold the selected provider, proxy
     * credentials and the setup flags that getCurrentStep reads.
     */
    public static class ConfigurationChecker {
        private static ConfigurationChecker _instance;

        @Inject
        SharedPreferences sharedPreferences;

        final ConfigResolver configResolver = (ConfigResolver) RoboGuice.getInjector(PelmerioApplication.getAppContext()).getInstance(IConfigResolver.class);
        /**
         * Index 0 is the empty name, and entries 1 to 18 are config2 to config19, so index k names
         * config(k+1). isCertificateForProviderInstall reads it through the PROVIDER_INT
         * constants.
         */
        String[] configurationFiles = {"",
                "config2.properties", "config3.properties", "config4.properties",
                "config5.properties", "config6.properties", "config7.properties",
                "config8.properties", "config9.properties", "config10.properties",
                "config11.properties", "config12.properties", "config13.properties",
                "config14.properties", "config15.properties",
                "config16.properties", "config17.properties", "config18.properties",
                "config19.properties"
        };

        /**
         * These constants are indices into configurationFiles, not provider numbers. PROVIDER_INT0
         * and PROVIDER_INT3 to PROVIDER_INT8 also equal their providers' positions in providers.
         */
        private static final int PROVIDER_INT0 = 0, PROVIDER_INT3 = 3, PROVIDER_INT4 = 4, PROVIDER_INT5 = 5,
                PROVIDER_INT6 = 6, PROVIDER_INT7 = 7, PROVIDER_INT8 = 8, PROVIDER_INT9 = 9, PROVIDER_INT10 = 10,
                PROVIDER_INT11 = 11, PROVIDER_INT12 = 12, PROVIDER_INT13 = 13, PROVIDER_INT16 = 14,
                PROVIDER_INT17 = 15, PROVIDER_INT18 = 16, PROVIDER_INT19 = 17, PROVIDER_INT20 = 18;


        /**
         * Position equals ordinal for all 22 providers. getSelectedProvider uses the stored int
         * directly as an index, so valid stored values are 0 to 21.
         */
        ContentFilterProviders[] providers = {
                ContentFilterProviders.PROVIDER0, ContentFilterProviders.PROVIDER1, ContentFilterProviders.PROVIDER2,
                ContentFilterProviders.PROVIDER3, ContentFilterProviders.PROVIDER4, ContentFilterProviders.PROVIDER5,
                ContentFilterProviders.PROVIDER6, ContentFilterProviders.PROVIDER7, ContentFilterProviders.PROVIDER8,
                ContentFilterProviders.PROVIDER9, ContentFilterProviders.PROVIDER10, ContentFilterProviders.PROVIDER11,
                ContentFilterProviders.PROVIDER12, ContentFilterProviders.PROVIDER13, ContentFilterProviders.PROVIDER14,
                ContentFilterProviders.PROVIDER15, ContentFilterProviders.PROVIDER16, ContentFilterProviders.PROVIDER17,
                ContentFilterProviders.PROVIDER18, ContentFilterProviders.PROVIDER19, ContentFilterProviders.PROVIDER20,
                ContentFilterProviders.PROVIDER21

        };

        private Context _context = null;

        private ConfigurationChecker() {
            RoboGuice.getInjector(PelmerioApplication.getAppContext()).injectMembers(this);
        }

        /**
         * Created on first call. The constructor runs member injection, so sharedPreferences is
         * set before any method uses it.
         */
        public static ConfigurationChecker getInstance() {
            if (_instance == null)
                _instance = new ConfigurationChecker();
            return _instance;
        }


        public ContentFilterProviders getSelectedProvider() {
            sharedPreferences.edit().apply();
            // With nothing stored, the default 0 selects PROVIDER0; a stored value outside 0 to 21
            // makes the array access throw.
            int providerInt = sharedPreferences.getInt("get.selected.provider", PROVIDER_INT0);

            return providers[providerInt];
        }

        /**
         * The value written here is what getSelectedProvider later reads back as an index into
         * providers, so each provider stores its own position there.
         */
        public void setSelectedProvider(ContentFilterProviders provider) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            switch (provider) {
                case PROVIDER0: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
                case PROVIDER1: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
                case PROVIDER2: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
                case PROVIDER3: {
                    editor.putInt("get.selected.provider", PROVIDER_INT3);
                }
                break;
                case PROVIDER4: {
                    editor.putInt("get.selected.provider", PROVIDER_INT4);
                }
                break;
                case PROVIDER5: {
                    editor.putInt("get.selected.provider", PROVIDER_INT5);
                }
                break;
                case PROVIDER6: {
                    editor.putInt("get.selected.provider", PROVIDER_INT6);
                }
                break;
                case PROVIDER7: {
                    editor.putInt("get.selected.provider", PROVIDER_INT7);
                }
                break;
                case PROVIDER8: {
                    editor.putInt("get.selected.provider", PROVIDER_INT8);
                }
                break;
                case PROVIDER9: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
                case PROVIDER10: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
                case PROVIDER11: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
                case PROVIDER12: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
                case PROVIDER13: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
                case PROVIDER14: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
                case PROVIDER15: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
                case PROVIDER16: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
                case PROVIDER17: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
                case PROVIDER18: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
                case PROVIDER19: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
                case PROVIDER20: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
                case PROVIDER21: {
                    editor.putInt("get.selected.provider", provider.ordinal());
                }
                break;
            }

            // apply updates the in-memory values at once and writes to disk in the background, so
            // a following getSelectedProvider already sees the new choice.
            editor.apply();
        }

        /**
         * Returns whether the certificate named by "certificate.name" in the provider's asset file
         * exists. PROVIDER9 shares config9.properties with PROVIDER8 and PROVIDER11 shares
         * config10.properties with PROVIDER10; PROVIDER12, for example, reads index 10,
         * config11.properties.
         */
        public boolean isCertificateForProviderInstall(ContentFilterProviders provider) {
            String fileName = null;

            switch (provider) {
                case PROVIDER0:
                    // PROVIDER0 is answered without reading any asset.
                    return false;
                case PROVIDER1:
                    break;
                case PROVIDER2:
                    break;
                case PROVIDER3:
                    fileName = configurationFiles[PROVIDER_INT3];
                    break;
                case PROVIDER4:
                    fileName = configurationFiles[PROVIDER_INT4];
                    break;
                case PROVIDER5:
                    fileName = configurationFiles[PROVIDER_INT5];
                    break;
                case PROVIDER6:
                    fileName = configurationFiles[PROVIDER_INT6];
                    break;
                case PROVIDER7:
                    fileName = configurationFiles[PROVIDER_INT7];
                    break;
                case PROVIDER8:
                    fileName = configurationFiles[PROVIDER_INT8];
                    break;
                case PROVIDER9:
                    fileName = configurationFiles[PROVIDER_INT8];
                    break;
                case PROVIDER10:
                    fileName = configurationFiles[PROVIDER_INT9];
                    break;
                case PROVIDER11:
                    fileName = configurationFiles[PROVIDER_INT9];
                    break;
                case PROVIDER12:
                    fileName = configurationFiles[PROVIDER_INT10];
                    break;
                case PROVIDER13:
                    break;
                case PROVIDER14:
                    break;
                case PROVIDER15:
                    break;
                case PROVIDER16:
                    fileName = configurationFiles[PROVIDER_INT16];
                    break;
                case PROVIDER17:
                    break;
                case PROVIDER18:
                    fileName = configurationFiles[PROVIDER_INT17];
                    break;
                case PROVIDER19:
                    fileName = configurationFiles[PROVIDER_INT18];
                    break;
                case PROVIDER20:
                    fileName = configurationFiles[PROVIDER_INT19];
                    break;
                case PROVIDER21:
                    fileName = configurationFiles[PROVIDER_INT20];
                    break;
            }

            Properties properties = new Properties();
            // try-with-resources closes the asset stream on every path. Any failure to open or
            // parse the asset, or inside the certificate check, ends in the catch and returns
            // false.
            try (InputStream assetStream = PelmerioApplication.getAppContext().getAssets().open(fileName)) {
                properties.load(assetStream);
                String certificateName = properties.getProperty("certificate.name");
                LLog.I(LLog.GetLogCategory(), "Certificate status: " + CertHelper.checkIfCertificateExists(certificateName));

                return CertHelper.checkIfCertificateExists(certificateName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Looks up keys code1 to code22 in providers_codes.properties and returns the number of
         * the first key whose value equals number, e.g. 5 when code5 matches. It returns 0 when
         * none match or on any error; a missing key throws at equals and ends the search there.
         */
        public int isProviderNumberValid(String number) {
            Properties properties = new Properties();
            String code = null;
            // try-with-resources closes the asset stream whether a match returns early or an
            // exception is caught.
            try (InputStream assetStream = PelmerioApplication.getAppContext().getAssets().open("providers_codes.properties")) {
                properties.load(assetStream);
                for (int i = 1; i <= 22; i++) {
                    code = properties.getProperty("code" + String.valueOf(i));
                    if (code.equals(number))
                        return i;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return 0;
        }

        /**
         * Stores number as the raw index that getSelectedProvider reads, so it must lie within 0
         * to 21.
         */
        public void setProviderInt(int number) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("get.selected.provider", number);
            editor.apply();
        }

        /**
         * Checks the setup steps in a fixed order and returns the first one not yet met: provider
         * chosen, privacy policy, device support, device admin, then a filter-type step. Only when
         * every check passes does it set the application's static setup_done flag.
         */
        public CurrentStep getCurrentStep() {
            DevicePolicyManager dpm = (DevicePolicyManager) PelmerioApplication.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponentName = PelmerioDeviceAdminReceiver.getComponent();
            ContentFilterProviders selectedProvider = getSelectedProvider();
            // PROVIDER0 is the default when nothing is stored, so a device with no selection stops
            // at STEP0 before any other check.
            if (selectedProvider == ContentFilterProviders.PROVIDER0) {
                return CurrentStep.STEP0;
            }
            boolean privacyPolicyAccepted = getPrivacyPolicy();
            if (!privacyPolicyAccepted) {
                return CurrentStep.PRIVACY_POLICY;
            }
            if (!configResolver.isDeviceSupported()) {
                return CurrentStep.NOT_SUPPORTED;
            }
            // A null policy manager or an exception from isAdminActive both count as not active,
            // so DEVICE_ADMIN is returned.
            boolean isAdminActive = false;
            try {
                if (dpm != null)
                    isAdminActive = dpm.isAdminActive(adminComponentName);
            } catch (Exception ignored) {
            }
            if (!isAdminActive)
                return CurrentStep.DEVICE_ADMIN;
            // getFilterType is compared ignoring case. "sam" needs the stored permission flag and
            // "generic" needs device-owner status, while any other type skips both checks.
            if (configResolver.getFilterType().equalsIgnoreCase("sam") && !getSamsungPermission()) {
                return CurrentStep.SAMSUNG_KNOX;
            } else {
                if (configResolver.getFilterType().equalsIgnoreCase("generic") && !PelmerioDeviceAdminReceiver.isDeviceOwner()) {
                    return CurrentStep.DEVICE_OWNER;
                }
            }
            PelmerioApplication.setup_done = true;
            return CurrentStep.INITIAL_SETUP_DONE;
        }

        /**
         * Stored under the keys that getProxyUserName, getProxyPassword and
         * isUserNameAndPasswordCreated read back.
         */
        void saveUserNameAndPassword(String username, String password) {
            sharedPreferences.edit()
                    .putString("proxy.username", username)
                    .putString("proxy.password", password)
                    .apply();
        }

        /**
         * Both values must be non-empty; a missing key reads as "".
         */
        public boolean isUserNameAndPasswordCreated() {
            String userName = sharedPreferences.getString("proxy.username", "");
            String password = sharedPreferences.getString("proxy.password", "");
            LLog.I(LLog.GetLogCategory("Utils"), "isUserNameAndPasswordCreated: " + userName);
            return !userName.isEmpty() && !password.isEmpty();
        }
        public String getProxyUserName() {
            return sharedPreferences.getString("proxy.username", "");
        }
        public String getProxyPassword() {
            return sharedPreferences.getString("proxy.password", "");
        }

        public boolean getSamsungPermission() {
            return sharedPreferences.getBoolean("samsung.knox", false);
        }

        boolean getPrivacyPolicy() {
            return sharedPreferences.getBoolean("privacy.policy", false);
        }

        /**
         * Removes every key in these preferences, including the provider, credentials and flags,
         * so getSelectedProvider falls back to PROVIDER0 and getCurrentStep to STEP0.
         */
        public void clearSteps() {
            sharedPreferences.edit().clear().apply();
        }
    }

    /**
     * Declaration order differs from the order getCurrentStep checks; NOT_SUPPORTED, for example,
     * is checked before DEVICE_ADMIN. Ordinal comparisons therefore do not reflect setup progress.
     */
    public enum CurrentStep {
        STEP0,
        PRIVACY_POLICY,
        DEVICE_ADMIN,
        NOT_SUPPORTED,
        SAMSUNG_KNOX,
        DEVICE_OWNER,
        INITIAL_SETUP_DONE
    }

    /**
     * setSelectedProvider stores these ordinals and providers is indexed by them, so inserting or
     * reordering constants changes what every stored selection means.
     */
    public enum ContentFilterProviders {
        PROVIDER0,
        PROVIDER1,
        PROVIDER2,
        PROVIDER3,
        PROVIDER4,
        PROVIDER5,
        PROVIDER6,
        PROVIDER7,
        PROVIDER8,
        PROVIDER9,
        PROVIDER10,
        PROVIDER11,
        PROVIDER12,
        PROVIDER13,
        PROVIDER14,
        PROVIDER15,
        PROVIDER16,
        PROVIDER17,
        PROVIDER18,
        PROVIDER19,
        PROVIDER20,
        PROVIDER21
    }
}
