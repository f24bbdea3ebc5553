/*
 * Handles one client connection to a local HTTP proxy. run reads the request header and any body
 * from the client socket and pulls out host, verb, URL, HTTP version and user agent. It then
 * either sends the request to an upstream filtering proxy with an authentication header inserted,
 * connects straight to the target, or closes the connection, using bypass, monitoring, MMS and
 * user-agent pattern lists matched through CompareAddressesWithList. Once a server socket is
 * ready, run hands both sockets to two OneWayStreamThread tasks on the executor, one per
 * direction, and returns; those tasks then own the streams. A static handler thread shared by all
 * instances polls connectivity every two seconds after the upstream proxy refuses a connection,
 * blocking internet access and updating the notification until the device is online.
 */
package com.pelmerio.androliv;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelmerio.androliv.vpn.RemoteConfigAddressRule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.RoboGuice;

import com.google.common.net.HostAndPort;

/**
 * Closing an instance closes only the two copy tasks, so before run has created them close does
 * nothing and the client socket stays open.
 */
class HttpProxyThread implements Closeable, Runnable
{
	/**
	 * Delay in milliseconds between connectivity checks by networkRunnable while the device is
	 * offline or a check fails.
	 */
	static final int NETWORK_TIMER_INTERVAL_MSEC = 2000;
	/**
	 * Shared by every instance; its looper thread is started once in the static block and lives
	 * for the process, so all connectivity checks run there one at a time.
	 */
	private static Handler networkHandler;
	/**
	 * Read timeout in milliseconds (ten minutes) applied to outgoing sockets unless setTimeout
	 * changes it.
	 */
	public static final int DEFAULT_TIMEOUT = 600000;
	
	/**
	 * Parses a request line: group 1 is the verb, group 2 the target plus the space before the
	 * version (callers trim it), group 3 the version. For "CONNECT example.com:443 HTTP/1.1" group
	 * 2 is "example.com:443 ".
	 */
	public static String REGEX_PARSE_REQUEST = "(CONNECT|GET|POST|HEAD|PUT|DELETE|TRACE)\\s+(.+)(HTTP\\/1\\.[0-1]).*";
	/**
	 * Matches an absolute-URL request line other than CONNECT: group 1 method, group 2 the spaces
	 * and scheme, group 3 host with optional port or bracketed IPv6, group 4 the path from its
	 * first slash including the trailing space, group 5 the version.
	 */
	public static String REGEX_PARSE_REQUEST_HTTP = "(GET|POST|HEAD|PUT|DELETE|TRACE)(\\s+https?:\\/\\/)([a-zA-Z0-9\\.:\\-\\[\\]]+)(\\/.+)(HTTP\\/1\\.[0-1]).*";
	/**
	 * Used with lookingAt, so it only has to match the start of the URL; group 2 is the host and
	 * optional port after the scheme.
	 */
	public static String REGEX_PARSE_REQUEST_HTTP_URL = "(https?:\\/\\/)([a-zA-Z0-9\\.:\\-\\[\\]]+)";
	/**
	 * Compiled once in the static block from the strings above; reassigning those strings later
	 * has no effect on these patterns.
	 */
	public static Pattern parseRequestRegex;
	public static Pattern parseRequestHttpRegex;
	public static Pattern parseRequestHttpUrlRegex;
	
	static
	{
		// The thread must be started before getLooper, which blocks until a started thread has
		// created its looper and returns null for a thread that is not running.
		final HandlerThread handlerThread = new HandlerThread("NetworkHandlerThread");
		handlerThread.start();
		HttpProxyThread.networkHandler = new Handler(handlerThread.getLooper());
		HttpProxyThread.parseRequestRegex = Pattern.compile(HttpProxyThread.REGEX_PARSE_REQUEST);
		HttpProxyThread.parseRequestHttpRegex = Pattern.compile(HttpProxyThread.REGEX_PARSE_REQUEST_HTTP);
		HttpProxyThread.parseRequestHttpUrlRegex = Pattern.compile(HttpProxyThread.REGEX_PARSE_REQUEST_HTTP_URL);
	}
	
	/**
	 * Client connection accepted by the server; run reads the request from it and it becomes one
	 * end of both copy tasks.
	 */
	private Socket pSocket;
	/**
	 * Milliseconds, applied with setSoTimeout to each outgoing socket that run opens.
	 */
	private int socketTimeout;
	/**
	 * Runs the two copy tasks; run submits them and returns without waiting.
	 */
	private ExecutorService executorService;
	/**
	 * Null until run reaches its end successfully, which is why unblockBothEnds and close check
	 * for null.
	 */
	OneWayStreamThread server2clientStream;
	OneWayStreamThread client2serverStream;
	/**
	 * Monitoring checks read this instance, while bypass, MMS and user-agent checks read the
	 * static resolver on HttpProxyForwarderServer.
	 */
	final ConfigResolver configResolver;
	HttpProxyForwarderServer httpServer;
	/**
	 * True while the offline warning is shown, so repeated offline checks update the notification
	 * only once; reset once the device is online again.
	 */
	private boolean notificationDisplayed;
	private Runnable networkRunnable;
	
	public HttpProxyThread(final HttpProxyForwarderServer httpServer, final Socket pSocket, final ExecutorService executorService) {
		// The injector's binding is cast to ConfigResolver, so a binding of any other class would
		// throw ClassCastException here.
		this.configResolver = (ConfigResolver) RoboGuice.getInjector(PelmerioApplication.getAppContext()).getInstance(IConfigResolver.class);
		this.socketTimeout = HttpProxyThread.DEFAULT_TIMEOUT;
		this.notificationDisplayed = false;
		// Self-rescheduling check: while offline it reposts itself on networkHandler every
		// NETWORK_TIMER_INTERVAL_MSEC, and once online it lifts the block and restores the normal
		// notification.
		this.networkRunnable = new Runnable() {
			@Override
			public void run() {
				// Locks the anonymous Runnable itself, so only runs of this instance's check are
				// serialised; the handler already runs them on one thread.
				synchronized (this) {
					try {
						if (isOnline()) {
							HttpProxyThread.this.notificationDisplayed = false;
							LLog.I(LLog.GetLogCategory(), "Background data is enabled! Stopping timer!");
							final PublicWorker publicWorker = new PublicWorker();
							publicWorker.blockInternet(false);
							publicWorker.updateNotification("Filtering active", "Protecting your device!", R.drawable.notification_blank);
							// Passing null removes every pending callback on the shared handler,
							// including checks posted by other instances, which stops all polling
							// once the device is online.
							HttpProxyThread.networkHandler.removeCallbacksAndMessages(null);
						}
						else {
							// Only the first offline pass blocks internet access and swaps the
							// notification; later passes just log and reschedule.
							if (!HttpProxyThread.this.notificationDisplayed) {
								HttpProxyThread.this.notificationDisplayed = true;
								final PublicWorker publicWorker = new PublicWorker();
								publicWorker.blockInternet(true);
								publicWorker.updateNotification("Internet access disabled!", "Please disable Background Data Saving for the filter in order to use the internet", R.drawable.notification_warning);
							}
							LLog.W(LLog.GetLogCategory(), "Background data is DISABLED on our app! Trying again in a few.");
							HttpProxyThread.networkHandler.postDelayed(this, HttpProxyThread.NETWORK_TIMER_INTERVAL_MSEC);
						}
					}
					catch (Exception ex) {
						LLog.E(LLog.GetLogCategory(), "Error while checking for background data availability. Will try again on next run in 2000", ex);
						// A failing check still reposts itself, so polling goes on until a check
						// finds the device online.
						HttpProxyThread.networkHandler.postDelayed(this, HttpProxyThread.NETWORK_TIMER_INTERVAL_MSEC);
					}
				}
			}
		};
		this.httpServer = httpServer;
		this.pSocket = pSocket;
		this.executorService = executorService;
	}
	
	/**
	 * Forwards to each copy task that exists; a task run has not created yet is skipped.
	 */
	public void unblockBothEnds() {
		if (this.server2clientStream != null) {
			this.server2clientStream.unblockStream();
		}
		if (this.client2serverStream != null) {
			this.client2serverStream.unblockStream();
		}
	}
	
	/**
	 * Takes seconds and stores milliseconds: 30 gives 30000. Values above 2147483 seconds overflow
	 * int. Only sockets opened after the call use the new value.
	 */
	public void setTimeout(final int seconds) {
		this.socketTimeout = seconds * 1000;
	}
	
	/**
	 * Returns the index where the blank line ending the header begins, so the bytes before it are
	 * complete header lines and an extra header can be inserted there. For "GET / HTTP/1.1"
	 * followed by CR LF CR LF (18 bytes) the match ends at index 17 and it returns 16, the second
	 * CR. For LF-only headers it returns the index of the second LF. With no blank line it returns
	 * length - 1, which is -1 for an empty array; callers reject values of 0 or less.
	 */
	int findFirstEmptyLine(final byte[] array) {
		for (int i = 3; i < array.length; ++i) {
			// The CR LF CR LF test comes first so a CRLF header is found there; the LF LF test
			// only matches two adjacent LFs.
			if (array[i - 3] == '\r' && array[i - 2] == '\n' && array[i - 1] == '\r' && array[i] == '\n') {
				return i - 1;
			}
			if (array[i - 1] == '\n' && array[i] == '\n') {
				return i;
			}
		}
		return array.length - 1;
	}
	
	@Override
	public void close() {
		// Each task's closeStream also closes both sockets, so one task closing is enough to end
		// the connection.
		if (this.server2clientStream != null) {
			this.server2clientStream.closeStream();
		}
		if (this.client2serverStream != null) {
			this.client2serverStream.closeStream();
		}
	}
	
	private boolean CompareAddressesWithList(final String host, final String ip, final int port, final InetAddress inetAddress, final RemoteConfigAddressRule[] rules, final Pattern[] patterns) {
		boolean matchesRule = false;
		if (inetAddress != null && rules != null) {
			for (final RemoteConfigAddressRule rule : rules) {
				if (rule.Matches(inetAddress, port)) {
					matchesRule = true;
					break;
				}
			}
		}
		if (patterns != null) {
			for (final Pattern pattern : patterns) {
				// matches() needs the whole string to match, so a pattern must cover every
				// character of the host, for example a leading .* to accept subdomains.
				if (pattern.matcher(host).matches() || (inetAddress != null && pattern.matcher(inetAddress.toString()).matches()) || pattern.matcher(ip).matches()) {
					return true;
				}
			}
		}
		return matchesRule;
	}
	
	/**
	 * Monitoring rules and patterns from this instance's resolver; run consults this only while
	 * the resolver's video status flag is false.
	 */
	private boolean CompareAddressesForMonitoring(final String host, final String ip, final int port, final InetAddress inetAddress) {
		return this.CompareAddressesWithList(host, ip, port, inetAddress, this.configResolver.getWhatsappAddressRules(), this.configResolver.getWhatsappDomainPatterns());
	}
	
	/**
	 * Bypass lists from the static resolver; run calls this first with the Host value and later
	 * with the request URL.
	 */
	private boolean CompareAddressesForBypass(final String host, final String ip, final int port, final InetAddress inetAddress) {
		return this.CompareAddressesWithList(host, ip, port, inetAddress, HttpProxyForwarderServer.configResolver.getBypassedAddressRules(), HttpProxyForwarderServer.configResolver.getBypassedDomainPatterns());
	}
	
	/**
	 * Only patterns are checked, since the null rule array skips address rules.
	 */
	private boolean CompareMMSAddressForBypass(final String host, final String ip, final int port, final InetAddress inetAddress) {
		return this.CompareAddressesWithList(host, ip, port, inetAddress, null, HttpProxyForwarderServer.configResolver.getBypassedMMSDomainPatterns());
	}
	
	/**
	 * True when any configured pattern matches the whole user agent, the same full-match rule as
	 * the address patterns.
	 */
	private boolean CompareUserAgentForBypass(final String userAgent) {
		for (final Pattern pattern : HttpProxyForwarderServer.configResolver.getBypassedUserAgentPatterns()) {
			if (pattern.matcher(userAgent).matches()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Consulted only for connections that are not bypassed; a match alone does not block, run also
	 * requires a blocked-user-agent domain pattern to match the URL.
	 */
	private boolean CompareUserAgentForBlock(final String userAgent) {
		for (final Pattern pattern : HttpProxyForwarderServer.configResolver.getBlockedUserAgentPatterns()) {
			if (pattern.matcher(userAgent).matches()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A missing connectivity service or no active network counts as offline, and so does a network
	 * that exists but is still connecting, because isConnected is false then.
	 */
	private static boolean isOnline() {
		final ConnectivityManager connectivityManager = (ConnectivityManager)PelmerioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	public static int lookupHost(final String hostName) {
		try {
			final byte[] address = InetAddress.getByName(hostName).getAddress();
			return (address[3] & 0xFF) << 24 | (address[2] & 0xFF) << 16 | (address[1] & 0xFF) << 8 | (address[0] & 0xFF);
		}
		catch (UnknownHostException ex) {
			return -1;
		}
	}
	
	/**
	 * Chooses the route for one request and sets up the copy tasks. Every failure path closes the
	 * client socket, and the outer catch also closes whatever server socket and streams were
	 * opened so far.
	 */
	@Override
	public void run() {
		// These StringBuffers are filled by getHTTPData as side outputs for the parsed request
		// fields.
		StringBuffer request = new StringBuffer("");
		StringBuffer request_url = new StringBuffer("");
		StringBuffer request_verb = new StringBuffer("");
		StringBuffer http_version = new StringBuffer("");
		StringBuffer useragent = new StringBuffer("");
		InputStream bufferedInputStream = null;
		OutputStream bufferedOutputStream = null;
		Socket socket = null;
		OutputStream oNetStream = null;
		BufferedInputStream iNetStream = null;
		try {
			iNetStream = new BufferedInputStream(this.pSocket.getInputStream());
			oNetStream = new BufferedOutputStream(this.pSocket.getOutputStream());
			// Reads the whole header plus a Content-Length body; with readToEnd false, a request
			// without Content-Length is read only up to its blank line.
			final byte[] arrayOfBytes = this.getHTTPData(iNetStream, request, request_url, request_verb, http_version, useragent, false);
			final int arrayLength = arrayOfBytes.length;
			String remote_host = request.toString();
			final String url = request_url.toString();
			final String verb = request_verb.toString();
			final String version = http_version.toString();
			final String user_agent = useragent.toString();
			LLog.D(LLog.GetLogCategory(), "Got request for " + remote_host + " with url " + url + ".  Verb is " + verb + ".User agent is: " + user_agent);
			if (LLog.LogLevel == LLog.Level.Verbose || LLog.LogLevelToFile == LLog.Level.Verbose) {
				LLog.V(LLog.GetLogCategory(), "Complete request: " + new String(arrayOfBytes, 0, arrayLength));
			}
			// Replies echo the client's HTTP version, or HTTP/1.1 when the request line did not
			// parse.
			final String responseVersion = (version.trim().length() == 0) ? "HTTP/1.1" : version;
			String ip = "";
			int port;
			boolean http;
			if ((url != null && (url.contains("https://") || url.contains(":443"))) || verb.equalsIgnoreCase("CONNECT")) {
				port = 443;
				http = false;
			}
			else {
				port = 80;
				http = true;
			}
			if (remote_host.trim().length() == 0 && url.length() != 0) {
				final Matcher matcher = HttpProxyThread.parseRequestHttpUrlRegex.matcher(url);
				if (matcher.lookingAt() && matcher.groupCount() > 0) {
					remote_host = matcher.group(2).trim();
					LLog.D(LLog.GetLogCategory(), "Got host and port " + remote_host + " (" + port + ") from url " + url);
				}
			}
			InetAddress inetAddress;
			try {
				// HostAndPort splits "example.com:8080" into host and port and also accepts
				// bracketed IPv6. If parsing fails, ip stays empty; if parsing or the lookup
				// fails, inetAddress is null, which turns off address-rule matching later.
				final HostAndPort hostAndPort = HostAndPort.fromString(remote_host);
				ip = hostAndPort.getHost();
				port = hostAndPort.getPortOrDefault(port);
				inetAddress = InetAddress.getByName(ip);
			}
			catch (Exception ex5) {
				LLog.E(LLog.GetLogCategory(), "Failed to get ip and port from request", ex5);
				inetAddress = null;
			}
			LLog.D(LLog.GetLogCategory(), "Parsed host is " + ip + " port: " + port + " url: " + url);
			// A simple forwarder bypasses everything and skips all the rule checks below.
			boolean isBypassed = this.httpServer.isSimpleForwarder;
			if (isBypassed) {
				LLog.D(LLog.GetLogCategory(), "Request to " + remote_host + " url:" + url + "is BYPASSED because the proxy is simple forwarder! Sending it to local proxy to be sent out. length=" + arrayLength);
			}
			int serverBufferSize = -1;
			int serverAccumulateTimeout = -1;
			boolean isMms = false;
			if (!isBypassed) {
				// The checks run in order and each can only set isBypassed: host bypass list,
				// monitoring, MMS, empty target, URL bypass list, then user agent.
				isBypassed = this.CompareAddressesForBypass(remote_host, ip, port, inetAddress);
				// A monitored connection goes direct and is registered with the server; the zero
				// buffer size and zero accumulate timeout given to the server-side copy task
				// create no accumulator.
				if (!this.configResolver.getWhatsAppVideosStatus() && this.CompareAddressesForMonitoring(remote_host, ip, port, inetAddress)) {
					LLog.D(LLog.GetLogCategory(), "This connection is monitored (whatsapp): " + remote_host + " with url " + url);
					this.httpServer.AddThreadToMonitored(this);
					isBypassed = true;
					serverBufferSize = 0;
					serverAccumulateTimeout = 0;
				}
				isMms = this.CompareMMSAddressForBypass(remote_host, ip, port, inetAddress);
				if (isMms) {
					LLog.D(LLog.GetLogCategory(), "This connection is bypassed as mms: " + remote_host + " with url " + url);
					isBypassed = true;
				}
				// With no URL and no parsed host there is nothing to filter by, so the request
				// goes direct.
				if (0 == url.trim().length() && 0 == ip.trim().length()) {
					LLog.D(LLog.GetLogCategory(), "This connection is bypassed as empty: " + remote_host + " with url " + url);
					isBypassed = true;
				}
				if (!isBypassed) {
					isBypassed = this.CompareAddressesForBypass(url, ip, port, inetAddress);
				}
				if (!isBypassed) {
					isBypassed = this.CompareUserAgentForBypass(user_agent);
					if (isBypassed) {
						LLog.V(LLog.GetLogCategory(), "Connection to " + ip + ":" + port + " is bypassed because of user agent");
					}
				}
				LLog.V(LLog.GetLogCategory(), "Connection to " + ip + ":" + port + " " + (isBypassed ? " is bypassed" : " is filtered"));
				// A blocked user agent closes the connection only when the URL also matches a
				// blocked-domain pattern for user agents; the client gets no reply.
				if (!isBypassed && this.CompareUserAgentForBlock(user_agent)) {
					LLog.V(LLog.GetLogCategory(), "Connection to " + ip + ":" + port + " matches user agent");
					if (this.CompareAddressesWithList(url, ip, port, inetAddress, null, this.configResolver.getBlockedUserAgentDomainPatterns())) {
						LLog.V(LLog.GetLogCategory(), "Connection to " + ip + ":" + port + " is BLOCKED because of a domain for the user agent");
						this.CloseTheseSockets(request.toString(), oNetStream, iNetStream, this.pSocket, null, null, null);
						return;
					}
				}
				if (!isBypassed) {
					LLog.D(LLog.GetLogCategory(), "Request to " + remote_host + " url:" + url + "is sent it to outside proxy to be filtered.");
					final String proxyUsername = this.httpServer.GetProxyUsername();
					final String proxyPassword = this.httpServer.GetProxyPassword();
					final String proxyServer = this.httpServer.GetProxyServer();
					final int proxyPort = this.httpServer.GetProxyPort();
					final String proxyAesKey = this.httpServer.GetProxyAesKey();
					// Plain socket to the filtering proxy; its address, port and credentials are
					// read from httpServer on each request.
					try {
						socket = new Socket(proxyServer, proxyPort);
					}
					catch (ConnectException ex) {
						LLog.W(LLog.GetLogCategory(""), "Connection error :" + ex.toString());
						socket = null;
						this.constantCheck();
					}
					catch (Exception ex) {
						LLog.W(LLog.GetLogCategory("HttpProxyForwarder"), "Failed to send data out to server. Bypassing up to size -1,-1: " + ex.toString());
						socket = null;
						isBypassed = false;
					}
					// Inside this block isBypassed is false, so for the one package name tested
					// here every plain HTTP request is closed without a reply, together with the
					// socket just opened.
					if (PelmerioApplication.getAppContext().getPackageName().equals("com.pelmerio.gentech.safe") && !isBypassed && http) {
						this.CloseTheseSockets(request.toString(), oNetStream, iNetStream, this.pSocket, null, null, socket);
						return;
					}
					// Either catch above leaves socket null; the client then gets a minimal 500
					// reply before the connection is closed.
					if (socket == null) {
						final String err_response = responseVersion + " 500\nContent Type: text/plain\n\nError connecting to the server.\n";
						// Writing length() bytes matches the byte count because the reply text is
						// ASCII, one byte per char.
						oNetStream.write(err_response.getBytes(), 0, err_response.length());
						this.CloseTheseSockets(request.toString(), oNetStream, iNetStream, this.pSocket, null, null, null);
						return;
					}
					// With this read timeout, a silent proxy makes the copy task's plain read
					// throw SocketTimeoutException, after which that task simply reads again.
					socket.setSoTimeout(this.socketTimeout);
					final InputStream proxyInputStream = socket.getInputStream();
					bufferedInputStream = new BufferedInputStream(proxyInputStream);
					bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
					// With an AES key the request goes out with a stage 1 header; if the proxy
					// answers with an IV, it is sent again on a new socket with a stage 2 header
					// built from that IV and the credentials.
					if (proxyAesKey != null && proxyAesKey.length() > 0) {
						LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Sending aes auth to server for address " + remote_host.replace("\r\n", "\n"));
						// The extra header is spliced in before the blank line: bytes up to
						// firstEmptyLine hold the request line and headers, bytes from
						// firstEmptyLine on hold the blank line and any body.
						final int firstEmptyLine = this.findFirstEmptyLine(arrayOfBytes);
						if (firstEmptyLine <= 0) {
							throw new Exception("Error while parsing http header. No empty line found!");
						}
						bufferedOutputStream.write(arrayOfBytes, 0, firstEmptyLine);
						bufferedOutputStream.write(Utils.AesAuth.getHeaderAuthStage1().getBytes());
						final int restLength = arrayLength - firstEmptyLine;
						bufferedOutputStream.write(arrayOfBytes, firstEmptyLine, restLength);
						bufferedOutputStream.flush();
						final ByteArrayOutputStream ivResponseData = new ByteArrayOutputStream();
						// Reads the proxy's answer from the raw stream, not the buffered one, and
						// collects the bytes read into ivResponseData. run treats "0" as failure,
						// "1" as already authenticated, and any other value as the IV for stage 2.
						final String ivResponse = Utils.AesAuth.GetIvResponse(proxyInputStream, ivResponseData);
						if (ivResponse.equals("0")) {
							LLog.W(LLog.GetLogCategory("Proxy"), "Failed to authenticate with AES proxy server (" + proxyServer + " : " + String.valueOf(proxyPort) + "). Original server: " + remote_host);
							LLog.D(LLog.GetLogCategory("Proxy"), "Request sent was: " + new String(arrayOfBytes, 0, arrayLength) + " with aes header inserted at " + String.valueOf(firstEmptyLine) + ":" + Utils.AesAuth.getHeaderAuthStage1());
							final String message = "Failed to authenticate with AES proxy server (" + proxyServer + " : " + String.valueOf(proxyPort) + "). Original server: " + remote_host;
							// Caught by the outer catch, which closes both connections without
							// replying to the client.
							throw new Exception(message);
						}
						if (ivResponse.equals("1")) {
							LLog.W(LLog.GetLogCategory("Proxy"), "Already authenticated with AES proxy (" + proxyServer + " : " + String.valueOf(proxyPort) + "). Original server: " + remote_host);
							// The proxy has already answered, so the collected bytes go straight
							// to the client and the server-to-client task continues reading the
							// same socket.
							final byte[] responseBytes = ivResponseData.toByteArray();
							oNetStream.write(responseBytes, 0, responseBytes.length);
							oNetStream.flush();
						}
						else {
							// The proxy asked for authentication: reconnect and send the stage 2 header
							try {
								// The first socket is discarded because the stage 2 request must
								// go out on a fresh connection.
								bufferedInputStream.close();
								bufferedOutputStream.close();
							}
							catch (Exception ex) {
								LLog.E(LLog.GetLogCategory(), "Error closing buffered input stream after proxy responded with authentication required.", ex);
							}
							if (proxyInputStream != null) {
								try {
									proxyInputStream.close();
								}
								catch (Exception ex) {
									LLog.E(LLog.GetLogCategory(), "Error closing input stream after proxy responded with authentication required.", ex);
								}
							}
							if (socket != null) {
								try {
									socket.close();
								}
								catch (Exception ex) {
									LLog.E(LLog.GetLogCategory(), "Error closing socket after proxy responded with authentication required.", ex);
								}
							}
							// If reconnecting throws, the outer catch closes the client connection
							// and the streams assigned so far.
							socket = new Socket(proxyServer, proxyPort);
							socket.setSoTimeout(this.socketTimeout);
							bufferedInputStream = new BufferedInputStream(socket.getInputStream());
							bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
							LLog.D(LLog.GetLogCategory("Proxy"), "Sending connect request AES proxy (" + proxyServer + " : " + String.valueOf(proxyPort) + ") with response " + ivResponse + ". Original server: " + remote_host);
							bufferedOutputStream.write(arrayOfBytes, 0, firstEmptyLine);
							// restLength from the first send is reused, so the same body follows
							// the stage 2 header.
							bufferedOutputStream.write(Utils.AesAuth.getHeaderAuthStage2(proxyUsername, proxyPassword, proxyAesKey, ivResponse).getBytes());
							bufferedOutputStream.write(arrayOfBytes, firstEmptyLine, restLength);
							bufferedOutputStream.flush();
						}
					}
					else {
						// Without an AES key the request is sent once with a plain authentication
						// header built from the username and password.
						LLog.I(LLog.GetLogCategory("HttpProxyForwarder"), "Sending normal auth to server for address " + remote_host);
						final int firstEmptyLine = this.findFirstEmptyLine(arrayOfBytes);
						if (firstEmptyLine <= 0) {
							throw new Exception("Error while parsing http header. No empty line found!");
						}
						if (LLog.LogLevel.ordinal() >= LLog.Level.Verbose.ordinal() || LLog.LogLevelToFile.ordinal() >= LLog.Level.Verbose.ordinal()) {
							LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), "Sending proxy auth request for " + remote_host + ": " + new String(arrayOfBytes).replace("\r\n", "\n"));
						}
						bufferedOutputStream.write(arrayOfBytes, 0, firstEmptyLine);
						final String headerAuth = Utils.NormalAuth.getHeaderAuth(proxyUsername, proxyPassword);
						if (LLog.LogLevel.ordinal() >= LLog.Level.Verbose.ordinal() || LLog.LogLevelToFile.ordinal() >= LLog.Level.Verbose.ordinal()) {
							LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), "Sending additional auth header (" + remote_host + ") and more data of length " + (arrayLength - firstEmptyLine));
						}
						bufferedOutputStream.write(headerAuth.getBytes());
						bufferedOutputStream.write(arrayOfBytes, firstEmptyLine, arrayLength - firstEmptyLine);
						bufferedOutputStream.flush();
					}
				}
			}
			// Reached for requests marked bypassed by any check; streams or a socket still
			// assigned are closed first, and the request then goes straight to ip and port.
			if (isBypassed) {
				LLog.D(LLog.GetLogCategory(), "Request to " + remote_host + " url:" + url + "is BYPASSED! Sending it to local proxy to be sent out. length=" + arrayLength);
				try {
					try {
						if (bufferedInputStream != null) {
							bufferedInputStream.close();
						}
						if (bufferedOutputStream != null) {
							bufferedOutputStream.close();
						}
					}
					catch (Exception ex) {
						LLog.E(LLog.GetLogCategory(), "Error closing buffered input stream after we decided to bypass.", ex);
					}
					if (socket != null) {
						try {
							socket.close();
						}
						catch (Exception ex) {
							LLog.E(LLog.GetLogCategory(), "Error closing socket after we decided to bypass.", ex);
						}
					}
					// The previous socket is closed; it is replaced by the direct connection below
					socket = null;
					// MMS hosts are only logged here; the connection below is made like any other
					// bypassed one.
					if (isMms) {
						LLog.I(LLog.GetLogCategory(), "Host " + ip + " is an mms app.");
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
							LLog.I(LLog.GetLogCategory(), "Gonna try to route " + ip + " through mms apn.");
						}
					}
					LLog.D(LLog.GetLogCategory(), "Trying to connect bypassed to: " + ip + " with port " + port);
					// The Socket constructor connects before returning and throws on failure,
					// which the catch below turns into a 500 reply.
					socket = new Socket(ip, port);
					socket.setSoTimeout(this.socketTimeout);
					LLog.D(LLog.GetLogCategory(), "Connected bypassed to: " + ip + " with port " + port);
					if (!socket.isConnected()) {
						LLog.W(LLog.GetLogCategory("HttpProxyForwarder"), "Failed to send data out to local proxy server, socket not connected.");
						final String err_response = responseVersion + " 500\nContent Type: text/plain\n\nError connecting to the server.\n";
						oNetStream.write(err_response.getBytes(), 0, err_response.length());
						this.CloseTheseSockets(request.toString(), oNetStream, iNetStream, this.pSocket, bufferedInputStream, bufferedOutputStream, socket);
						return;
					}
					LLog.D(LLog.GetLogCategory(), "Starting streams: " + ip + " with port " + port);
					bufferedInputStream = new BufferedInputStream(socket.getInputStream());
					bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
					LLog.D(LLog.GetLogCategory(), "Started streams: " + ip + " with port " + port);
					if (LLog.LogLevel.ordinal() >= LLog.Level.Verbose.ordinal() || LLog.LogLevelToFile.ordinal() >= LLog.Level.Verbose.ordinal()) {
						LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), "Sending bypassed request for " + remote_host + ": " + new String(arrayOfBytes, 0, arrayLength).replace("\r\n", "\n"));
					}
					// For CONNECT the request itself is not forwarded: only bytes the client sent
					// after the header, such as the start of a TLS handshake, go to the target,
					// and the client is told the tunnel is open.
					if (verb.equalsIgnoreCase("CONNECT")) {
						LLog.D(LLog.GetLogCategory(), "Request is CONNECT for: " + ip + " with port " + port);
						final int firstEmptyLine = this.findFirstEmptyLine(arrayOfBytes);
						if (firstEmptyLine <= 0) {
							throw new Exception("Error while parsing http header. No empty line found!");
						}
						// The blank line is one byte for LF-only headers and two for CRLF, and is
						// skipped. For a 40-byte CRLF request whose blank line starts at 38, 38 +
						// 2 is not below 40, so nothing extra is sent.
						final int lineBreakLength = (arrayOfBytes[firstEmptyLine] == '\n') ? 1 : 2;
						if (lineBreakLength + firstEmptyLine < arrayOfBytes.length) {
							LLog.V(LLog.GetLogCategory(), "Sending rest of the https body for url " + remote_host + " from connect message of length: " + (arrayLength - firstEmptyLine - lineBreakLength));
							bufferedOutputStream.write(arrayOfBytes, lineBreakLength + firstEmptyLine, arrayLength - firstEmptyLine - lineBreakLength);
							bufferedOutputStream.flush();
						}
						else {
							LLog.V(LLog.GetLogCategory(), "Nothing left to send from the CONNECT request. host: " + remote_host);
						}
						// Sent after any early bytes were forwarded; from then on the copy tasks
						// relay raw bytes both ways.
						final String okResponse = responseVersion + " 200 OK\n\n";
						LLog.V(LLog.GetLogCategory(), "Sending OK response back to client for https request: " + okResponse);
						oNetStream.write(okResponse.getBytes(), 0, okResponse.length());
						oNetStream.flush();
					}
					else {
						LLog.D(LLog.GetLogCategory(), "Request is http for: " + ip + " with port " + port + " of length " + arrayOfBytes.length);
						// ISO-8859-1 maps each byte to one char and back, so body bytes survive
						// the round trip unchanged.
						String header = new String(arrayOfBytes, 0, arrayLength, StandardCharsets.ISO_8859_1);
						if (header.indexOf("http://" + remote_host) >= 0) {
							header = header.replace("http://" + remote_host + "/", "/");
						}
						LLog.V(LLog.GetLogCategory(), "Modifying bypassed header for: " + remote_host + " for url " + url + ". We got:" + header);
						final byte[] headerBytes = header.getBytes(StandardCharsets.ISO_8859_1);
						if (LLog.LogLevel.ordinal() >= LLog.Level.Verbose.ordinal() || LLog.LogLevelToFile.ordinal() >= LLog.Level.Verbose.ordinal()) {
							LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), "Sending bypassed request for " + remote_host + " MODIFIED: " + header.replace("\r\n", "\n"));
						}
						bufferedOutputStream.write(headerBytes, 0, headerBytes.length);
						bufferedOutputStream.flush();
					}
				}
				catch (Exception e) {
					// Any failure while connecting or writing directly sends a 500 reply and
					// closes both ends; the copy tasks are never started.
					LLog.W(LLog.GetLogCategory("HttpProxyForwarder"), "Failed to send data out to local proxy server: " + e.toString());
					final String err_response = responseVersion + " 500\nContent Type: text/plain\n\nError connecting to the server.\n";
					oNetStream.write(err_response.getBytes(), 0, err_response.length());
					this.CloseTheseSockets(request.toString(), oNetStream, iNetStream, this.pSocket, bufferedInputStream, bufferedOutputStream, socket);
					return;
				}
			}
			LLog.D(LLog.GetLogCategory(), "Starting streams for: " + remote_host + " for url " + url);
			// Server-to-client task: reads the server socket and writes to the client, and the
			// server socket is the one whose timeout readWithTimeout adjusts. The buffer size
			// passed here is -1 or 0, so no accumulator is created and data is copied as it
			// arrives.
			this.server2clientStream = new OneWayStreamThread(bufferedInputStream, oNetStream, socket, this.pSocket, remote_host, url, false, -1, serverBufferSize, 0, serverAccumulateTimeout, 0, 0, 0, isBypassed);
			// Client-to-server task with no limits; clientSide true enables rewriting a later
			// absolute-URL request on bypassed connections.
			this.client2serverStream = new OneWayStreamThread(iNetStream, bufferedOutputStream, this.pSocket, socket, remote_host, url, true, -1, -1, 0, -1, 0, 0, 0, isBypassed);
			// From here the tasks own all four streams and both sockets, and each closes
			// everything when its direction ends.
			this.executorService.submit(this.server2clientStream);
			this.executorService.submit(this.client2serverStream);
		}
		catch (Exception e) {
			// Any exception before the tasks start, including the AES and header errors thrown
			// above, ends here and closes everything opened so far without a reply.
			LLog.I(LLog.GetLogCategory("HttpProxyForwarder"), "Http proxy thread failed with error: " + e.toString());
			this.CloseTheseSockets(request.toString(), oNetStream, iNetStream, this.pSocket, bufferedInputStream, bufferedOutputStream, socket);
		}
	}
	
	/**
	 * Closes client output, client input and client socket, then the server side in the same
	 * order, skipping nulls and ignoring errors so one failure does not stop the rest.
	 */
	private void CloseTheseSockets(final String request, final OutputStream clientOut, final InputStream clientIn, final Socket clientSocket, final InputStream serverIn, final OutputStream serverOut, final Socket serverSocket) {
		LLog.I(LLog.GetLogCategory("HttpProxyForwarder"), "Closing (probably because of some error) proxy connection to " + request);
		if (clientOut != null) {
			try {
				clientOut.close();
			}
			catch (Exception ex) {}
		}
		if (clientIn != null) {
			try {
				clientIn.close();
			}
			catch (Exception ex2) {}
		}
		if (clientSocket != null) {
			try {
				clientSocket.close();
			}
			catch (Exception ex3) {}
		}
		if (serverIn != null) {
			try {
				serverIn.close();
			}
			catch (Exception ex4) {}
		}
		if (serverOut != null) {
			try {
				serverOut.close();
			}
			catch (Exception ex5) {}
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			}
			catch (Exception ex6) {}
		}
	}
	
	private void checkNetwork() {
		isOnline();
	}
	
	/**
	 * Posting with zero delay runs networkRunnable at once on the handler thread; it then reposts
	 * itself until the device is online.
	 */
	private void constantCheck() {
		try {
			HttpProxyThread.networkHandler.postDelayed(this.networkRunnable, 0L);
		}
		catch (Exception ex) {
			LLog.E(LLog.GetLogCategory(), "Error while starting the timer for background data availability", ex);
		}
	}
	
	/**
	 * Overload that discards the parsed request fields.
	 */
	private byte[] getHTTPData(final InputStream inputStream, final boolean readToEnd) {
		return this.getHTTPData(inputStream, new StringBuffer(""), new StringBuffer(""), new StringBuffer(""), new StringBuffer(""), new StringBuffer(""), readToEnd);
	}
	
	/**
	 * Collects header and body into memory; the header comes back with CRLF line endings even if
	 * the client used bare LF.
	 */
	private byte[] getHTTPData(final InputStream inputStream, final StringBuffer host, final StringBuffer url, final StringBuffer verb, final StringBuffer httpVersion, final StringBuffer userAgent, final boolean readToEnd) {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		this.streamHTTPData(inputStream, byteArrayOutputStream, host, url, verb, httpVersion, userAgent, readToEnd);
		return byteArrayOutputStream.toByteArray();
	}
	
	/**
	 * Reads header lines until a blank line or end of stream, rebuilding the header with CRLF
	 * endings, then reads a body of Content-Length bytes or, with readToEnd, until end of stream.
	 * Errors are logged, not thrown, so the caller sees whatever was written. Returns header
	 * length plus body bytes read.
	 */
	private int streamHTTPData(final InputStream inputStream, final OutputStream outputStream, final StringBuffer host, final StringBuffer url, final StringBuffer verb, final StringBuffer httpVersion, final StringBuffer userAgent, boolean readToEnd) {
		final StringBuffer sb = new StringBuffer("");
		int bodyLength = 0;
		try {
			boolean firstLine = true;
			int contentLength = 0;
			while (true) {
				final String line = this.readLine(inputStream);
				// A null line (end of stream) or an empty line (the blank line after the headers)
				// ends the header.
				if (line == null || line.length() == 0) {
					break;
				}
				if (firstLine) {
					try {
						// Only the first line is parsed as a request line; if it does not match,
						// url, verb and version stay empty.
						final Matcher matcher = HttpProxyThread.parseRequestRegex.matcher(line);
						if (matcher.matches()) {
							if (matcher.groupCount() > 0) {
								url.append(matcher.group(2).trim());
								verb.append(matcher.group(1).trim());
								httpVersion.append(matcher.group(3).trim());
							}
							else {
								LLog.D(LLog.GetLogCategory(), "Failed to parse url from first line of proxy request. Regex returned invalid data:" + line);
							}
						}
						else {
							LLog.D(LLog.GetLogCategory(), "Failed to parse url from first line of proxy request:" + line);
						}
					}
					catch (Exception ex) {
						LLog.E(LLog.GetLogCategory(), "Failed to parse url from http proxy request.", ex);
					}
					firstLine = false;
				}
				sb.append(line + "\r\n");
				// Header names are matched case-insensitively at the start of the line, and a
				// later Host or User-Agent line replaces an earlier one.
				final int index = line.toLowerCase().indexOf("host:");
				if (index == 0) {
					host.setLength(0);
					host.append(line.substring(index + 5).trim());
				}
				final int index2 = line.toLowerCase().indexOf("user-agent:");
				if (index2 == 0) {
					userAgent.setLength(0);
					userAgent.append(line.substring(index2 + 11).trim());
				}
				// Unlike the two checks above, this matches the text anywhere in the line. A value
				// that is not a number throws NumberFormatException to the outer catch, which
				// skips writing the header, so the caller gets an empty array.
				final int index3 = line.toLowerCase().indexOf("content-length:");
				if (index3 >= 0) {
					contentLength = Integer.parseInt(line.substring(index3 + 15).trim());
				}
			}
			sb.append("\r\n");
			// Every char came from a single byte in readLine, so the ISO-8859-1 bytes number
			// exactly sb.length().
			outputStream.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1), 0, sb.length());
			// A declared length overrides readToEnd, so the read stops at the body's end instead
			// of waiting for the stream to close.
			if (contentLength > 0) {
				readToEnd = false;
			}
			if (contentLength > 0 || readToEnd) {
				int bodyRead = 0;
				try {
					final byte[] array = new byte[1024];
					// Reads in 1024-byte chunks; a chunk may carry bytes past the declared length,
					// and all bytes returned are kept. For Content-Length 100, one read returning
					// 100 bytes ends the loop.
					while (bodyRead < contentLength || readToEnd) {
						final int read = inputStream.read(array);
						if (read < 0) {
							break;
						}
						outputStream.write(array, 0, read);
						bodyRead += read;
					}
				}
				catch (Exception ex) {
					LLog.W(LLog.GetLogCategory("HttpProxyForwarder"), "Error getting HTTP body: " + ex.toString());
				}
				bodyLength = bodyRead;
			}
		}
		catch (Exception ex2) {
			LLog.W(LLog.GetLogCategory("HttpProxyForwarder"), "Error getting HTTP data. Error=" + ex2.toString());
		}
		try {
			outputStream.flush();
		}
		catch (Exception ex3) {}
		return sb.length() + bodyLength;
	}
	
	/**
	 * Returns one line without its terminator, "" for a blank line, or null when the stream is
	 * already at its end. It needs mark support, as BufferedInputStream gives, to peek for end of
	 * stream without losing the byte. Each byte becomes one char, matching ISO-8859-1.
	 */
	private String readLine(final InputStream inputStream) {
		final StringBuffer sb = new StringBuffer("");
		try {
			inputStream.mark(1);
			if (inputStream.read() == -1) {
				return null;
			}
			inputStream.reset();
			int read;
			while (true) {
				read = inputStream.read();
				// A zero byte also ends the line, just as CR or LF does.
				if (read < 0 || read == 0 || read == '\n' || read == '\r') {
					break;
				}
				sb.append((char) read);
			}
			// Swallow the '\n' of a "\r\n" line ending
			if (read == '\r') {
				// A lone CR is accepted as a line end too; the peeked byte is pushed back when it
				// is not LF.
				inputStream.mark(1);
				if (inputStream.read() != '\n') {
					inputStream.reset();
				}
			}
		}
		catch (Exception ex) {
			// On a read error the text read so far is returned, and the caller treats it as a
			// normal line.
			LLog.W(LLog.GetLogCategory("HttpProxyForwarder"), "Error getting header: " + ex.toString());
		}
		return sb.toString();
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void RouteHostThroughMms(final String host) {
	}
	
	/**
	 * Copies bytes from one stream to another until end of stream, close or a data limit. It can
	 * also hold data in an accumulator and release it when full, after a quiet period, in droplets
	 * from a second thread, or on unblockStream. The accumulator's monitor guards the buffer and
	 * the _accumulate flag across the copy loop, the droplet thread and unblockStream.
	 */
	class OneWayStreamThread implements Runnable
	{
		/**
		 * Seconds until a Timer closes the stream; 0 or less sets no limit.
		 */
		private int _timeLimit;
		private Timer _timer;
		/**
		 * True only while an accumulator exists and unblockStream has not run; cleared under the
		 * accumulator lock.
		 */
		private boolean _accumulate;
		/**
		 * Volatile because closeStream may run on the timer, droplet or another thread while the
		 * loops read this flag.
		 */
		private volatile boolean streamThreadClosed;
		private Thread _dropletThread;
		
		/**
		 * A bufferSize above zero allocates the accumulator and turns accumulation on; zero or
		 * less leaves it null and every read is written straight through.
		 */
		OneWayStreamThread(final InputStream inStream, final OutputStream outStream, final Socket inSocket, final Socket outSocket, final String hostAndIp, final String url, final boolean clientSide, final int dataLimit, final int bufferSize, final int accumulateStartupDelay, final int accumulateTimeout, final int accumulateDropletSizeBytes, final int accumulateDropletInterval, final int timeLimit, final boolean isBypassed) {
			this._inStream = inStream;
			this._outStream = outStream;
			this._hostAndIp = hostAndIp;
			this._url = url;
			this._clientSide = clientSide;
			this._dataLimit = dataLimit;
			this._bufferSize = bufferSize;
			this._accumulateStartupDelay = accumulateStartupDelay;
			this._accumulateTimeout = accumulateTimeout;
			this._inSocket = inSocket;
			this._outSocket = outSocket;
			this._accumulateDropletSizeBytes = accumulateDropletSizeBytes;
			this._accumulateDropletInterval = accumulateDropletInterval;
			this._timeLimit = timeLimit;
			this._isBypassed = isBypassed;
			if (this._bufferSize > 0) {
				this._accumulator = ByteBuffer.allocate(this._bufferSize);
				this._accumulate = true;
			}
			else {
				this._accumulator = null;
			}
		}
		
		/**
		 * Stops holding data: cancels the time limit, lifts the data limit, writes what was
		 * accumulated and clears _accumulate, all under the accumulator lock so the copy loop and
		 * droplet thread see a consistent buffer. Does nothing when there is no accumulator or
		 * accumulation has already stopped.
		 */
		public void unblockStream() {
			LLog.I(LLog.GetLogCategory(), "Unblocking stream " + (this._clientSide ? "from client" : "from server") + " for host " + this._hostAndIp);
			if (this._accumulator != null && this._accumulate) {
				synchronized (this._accumulator) {
					try {
						if (this._timer != null) {
							this._timer.cancel();
							this._timer.purge();
							this._timer = null;
						}
						this._dataLimit = -1;
						if (this._accumulator.position() > 0) {
							LLog.I(LLog.GetLogCategory(), "Writing remaining accumulated data of len " + this._accumulator.position() + " for unblocked stream " + (this._clientSide ? "from client" : "from server") + " for host " + this._hostAndIp);
							this._outStream.write(this._accumulator.array(), this._accumulator.arrayOffset(), this._accumulator.position());
							this._outStream.flush();
							this._accumulator.clear();
						}
					}
					catch (Exception ex) {
						LLog.W(LLog.GetLogCategory(), "Failed to unblock everything that was accumulated for connection " + (this._clientSide ? "client" : "server") + ". Failed to write data for " + this._hostAndIp + ". Error=" + ex.toString());
					}
					// Cleared even when the flush fails, so the copy loop stops accumulating and
					// the droplet thread leaves on its next pass.
					this._accumulate = false;
				}
			}
		}
		
		/**
		 * Sets the closed flag first so the loops stop, then closes both streams and both sockets.
		 * Closing the sockets also makes a read blocked in the opposite copy task fail, so that
		 * task ends too. A second call repeats the closes, whose errors are ignored.
		 */
		public void closeStream() {
			this.streamThreadClosed = true;
			try {
				LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Closing connection (" + (this._clientSide ? "client" : "server") + ") for " + this._hostAndIp + " and url " + this._url);
				try {
					this._outStream.close();
				}
				catch (Exception ex) {}
				try {
					this._inStream.close();
				}
				catch (Exception ex2) {}
				try {
					this._inSocket.close();
				}
				catch (Exception ex3) {}
				try {
					this._outSocket.close();
				}
				catch (Exception ex4) {}
				this._dropletThread = null;
			}
			catch (Exception ex5) {
				LLog.E(LLog.GetLogCategory("HttpProxyForwarder"), "Error while closing connection to " + (this._clientSide ? "client" : "server") + ". Failed to write data for " + this._hostAndIp + ". Error=" + ex5.toString());
			}
		}
		
		/**
		 * Sets the socket's read timeout to timeoutSeconds (5 gives 5000 ms), which stays in
		 * effect for later reads. Returns the byte count, 0 on timeout, and -1 on any other error
		 * or at end of stream.
		 */
		public int readWithTimeout(final InputStream inputStream, final Socket socket, final byte[] buffer, final int maxLength, final int timeoutSeconds) {
			LLog.D(LLog.GetLogCategory(), "Reading with timeout " + timeoutSeconds + " " + (this._clientSide ? "from client" : "from server") + " for " + this._hostAndIp + " and url " + this._url);
			try {
				socket.setSoTimeout(timeoutSeconds * 1000);
				return inputStream.read(buffer, 0, maxLength);
			}
			catch (SocketTimeoutException ex) {
				LLog.D(LLog.GetLogCategory(), "Timeout of " + timeoutSeconds + " seconds reached while reading for socket for connection " + (this._clientSide ? "from client" : "from server") + " for " + this._hostAndIp + " and url " + this._url);
				return 0;
			}
			catch (Exception ex2) {
				LLog.E(LLog.GetLogCategory(), "Failed to read:" + ex2.toString());
				return -1;
			}
		}
		
		/**
		 * Copy loop: reads up to required_len bytes, checks or rewrites the first chunk, applies
		 * the data limit, then writes the bytes or routes them through the accumulator. Data still
		 * held is written when the loop ends, and closeStream runs in finally.
		 */
		@Override
		public void run() {
			try {
				byte[] array = new byte[1024];
				int required_len;
				// Reads are capped at the accumulator's free space so a put cannot overflow it;
				// with 300 bytes free, reads take at most 300.
				if (this._accumulator != null && this._accumulator.remaining() < 1024) {
					required_len = this._accumulator.remaining();
				}
				else {
					required_len = 1024;
				}
				// The timer thread calls closeStream, which also ends a blocked read by closing
				// the sockets.
				if (this._timeLimit > 0) {
					(this._timer = new Timer()).schedule(new TimerTask() {
						@Override
						public void run() {
							LLog.I(LLog.GetLogCategory(), "Time limit of " + OneWayStreamThread.this._timeLimit + " reached for stream " + (OneWayStreamThread.this._clientSide ? "from client" : "from server") + " for host " + OneWayStreamThread.this._hostAndIp + ". Closing connection.");
							OneWayStreamThread.this.closeStream();
						}
					}, this._timeLimit * 1000);
				}
				// The droplet thread starts only when accumulating with a positive interval and
				// droplet size.
				if (this._accumulator != null && this._accumulateDropletInterval > 0 && this._accumulateDropletSizeBytes > 0) {
					(this._dropletThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								while (!OneWayStreamThread.this.streamThreadClosed) {
									LLog.V(LLog.GetLogCategory(), "Running droplet thread for output stream " + (OneWayStreamThread.this._clientSide ? " from client" : " from server") + " for " + OneWayStreamThread.this._hostAndIp + " and url " + OneWayStreamThread.this._url + ". Gonna sleep for " + OneWayStreamThread.this._accumulateDropletInterval + " seconds.");
									Thread.sleep(OneWayStreamThread.this._accumulateDropletInterval * 1000);
									synchronized (OneWayStreamThread.this._accumulator) {
										// Leaves once unblockStream has turned accumulation off.
										if (!OneWayStreamThread.this._accumulate) {
											break;
										}
										if (OneWayStreamThread.this._accumulator.position() > 0) {
											int dataToWrite;
											try {
												// Writes at most one droplet from the front of the
												// buffer and keeps the rest: with 500 bytes held and
												// a droplet of 200, bytes 0 to 199 are written, then
												// limit 500, position 200 and compact move the
												// remaining 300 bytes to the front, leaving position
												// 300.
												dataToWrite = ((OneWayStreamThread.this._accumulateDropletSizeBytes <= OneWayStreamThread.this._accumulator.position()) ? OneWayStreamThread.this._accumulateDropletSizeBytes : OneWayStreamThread.this._accumulator.position());
												LLog.V(LLog.GetLogCategory(), "Writing a drop of size " + dataToWrite + " to output stream " + (OneWayStreamThread.this._clientSide ? " from client" : " from server") + " for " + OneWayStreamThread.this._hostAndIp + " and url " + OneWayStreamThread.this._url + ". Current accumulator: " + OneWayStreamThread.this._accumulator.arrayOffset() + "/" + OneWayStreamThread.this._accumulator.position());
												OneWayStreamThread.this._outStream.write(OneWayStreamThread.this._accumulator.array(), OneWayStreamThread.this._accumulator.arrayOffset(), dataToWrite);
												OneWayStreamThread.this._outStream.flush();
												OneWayStreamThread.this._accumulator.limit(OneWayStreamThread.this._accumulator.position());
												OneWayStreamThread.this._accumulator.position(dataToWrite);
												OneWayStreamThread.this._accumulator.compact();
												LLog.V(LLog.GetLogCategory(), "Wrote a drop of size " + dataToWrite + " to output stream " + (OneWayStreamThread.this._clientSide ? " from client" : " from server") + " for " + OneWayStreamThread.this._hostAndIp + " and url " + OneWayStreamThread.this._url + ". Current accumulator: " + OneWayStreamThread.this._accumulator.arrayOffset() + "/" + OneWayStreamThread.this._accumulator.position());
											}
											catch (Exception e) {
												LLog.D(LLog.GetLogCategory(), "Failed to write a drop to output stream " + (OneWayStreamThread.this._clientSide ? " from client" : " from server") + " for " + OneWayStreamThread.this._hostAndIp + " and url " + OneWayStreamThread.this._url);
												// A failed droplet write closes the whole
												// connection, and the loop then stops because
												// streamThreadClosed is set.
												OneWayStreamThread.this.closeStream();
											}
										}
									}
								}
							}
							catch (Exception ex) {
								LLog.E(LLog.GetLogCategory(), "Failed to send a droplet. Unknown error.", ex);
							}
							OneWayStreamThread.this._dropletThread = null;
						}
					})).start();
				}
				boolean first_stream = true;
				while (!this.streamThreadClosed) {
					LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Trying to read " + (this._clientSide ? "from client" : "from server") + " data for " + this._hostAndIp + " and url " + this._url + " of max len " + required_len);
					int len;
					// With accumulation and a quiet timeout, a read that times out flushes what
					// was held; with nothing held, len stays 0 and the pass writes nothing.
					if (this._accumulate && this._accumulateTimeout > 0) {
						len = this.readWithTimeout(this._inStream, this._inSocket, array, required_len, this._accumulateTimeout);
						if (len == 0) {
							synchronized (this._accumulator) {
								if (this._accumulator.position() > 0) {
									LLog.D(LLog.GetLogCategory(), "Nothing read for " + this._accumulateTimeout + " seconds. Releasing accumulated length of " + this._accumulator.position() + (this._clientSide ? " from client" : " from server") + " for " + this._hostAndIp + " and url " + this._url);
									this._outStream.write(this._accumulator.array(), this._accumulator.arrayOffset(), this._accumulator.position());
									this._outStream.flush();
									this._accumulator.clear();
									continue;
								}
							}
						}
					}
					else {
						try {
							len = this._inStream.read(array, 0, required_len);
						}
						catch (SocketTimeoutException e2) {
							LLog.D(LLog.GetLogCategory(), "Timeout reached while reading for socket for connection " + (this._clientSide ? "from client" : "from server") + " for " + this._hostAndIp + " and url " + this._url);
							// Plain reads that time out, from the socket timeout set by the
							// parent, retry instead of ending the stream.
							continue;
						}
					}
					if (len < 0) {
						LLog.D(LLog.GetLogCategory(), "Failed to read (" + len + ") from input stream " + (this._clientSide ? "from client" : "from server") + " for " + this._hostAndIp + " and url " + this._url);
						break;
					}
					LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Receiving " + (this._clientSide ? "from client" : "from server") + " data for " + this._hostAndIp + " and url " + this._url + " of len " + len);
					LLog.V(LLog.GetLogCategory(), new String(array, 0, len).replace("\r\n", "\n"));
					// Only the first chunk this task reads is inspected. For a bypassed HTTP
					// connection run has already sent the original request, so on the client side
					// this is the next request on the connection.
					if (this._isBypassed && first_stream) {
						final String sample = new String(array, 0, len, StandardCharsets.UTF_8);
						// When Utils.isResponseAuthRequired accepts the chunk, the loop ends and
						// finally closes the connection without forwarding it.
						if (Utils.isResponseAuthRequired(sample)) {
							LLog.W(LLog.GetLogCategory("HttpProxyForwarder"), "Proxy authentication stage 2 failed. Closing connection for " + this._hostAndIp);
							break;
						}
						if (this._clientSide) {
							// Rewrite an absolute-URL request line into a relative one, plus a Host header when it has none
							try {
								// Finds the end of the first line, preferring CRLF and falling
								// back to LF.
								int pos = sample.indexOf("\r\n");
								int linebreak = 2;
								if (pos < 0) {
									pos = sample.indexOf("\n");
									linebreak = 1;
								}
								if (pos > 0) {
									final String firstLine = sample.substring(0, pos);
									final Matcher matcher = HttpProxyThread.parseRequestHttpRegex.matcher(firstLine);
									if (matcher.matches() && matcher.groupCount() > 0) {
										if (LLog.LogLevel.ordinal() >= LLog.Level.Verbose.ordinal() || LLog.LogLevelToFile.ordinal() >= LLog.Level.Verbose.ordinal()) {
											LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), "Found complete url in second HTTP request : " + firstLine.replace("\r\n", "\n"));
										}
										final String method = matcher.group(1);
										final String hostname = matcher.group(3);
										final int headerEnd = sample.indexOf("\r\n\r\n");
										// Searches for a Host line only up to the blank line, or
										// to the chunk end when the chunk holds no complete
										// header.
										final boolean hasHost = sample.substring(pos, headerEnd < 0 ? sample.length() : headerEnd).toLowerCase().contains("\nhost:");
										final String newrequest = method + " " + matcher.group(4) + matcher.group(5) + "\r\n" + (hasHost ? "" : "Host:" + hostname + "\r\n");
										final byte[] new_header = newrequest.getBytes();
										if (LLog.LogLevel.ordinal() >= LLog.Level.Verbose.ordinal() || LLog.LogLevelToFile.ordinal() >= LLog.Level.Verbose.ordinal()) {
											LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), "Sending bypassed modified first line for HTTP request : " + newrequest.replace("\r\n", "\n"));
										}
										// New length is the new line plus the chunk after the old
										// first line: with len 100, pos 34, a 2-byte break and a
										// 19-byte new line it is 19 + 100 - 34 - 2 = 83. The
										// buffer is at least 1280 bytes so later reads of up to
										// 1024 bytes still fit in it.
										final int new_len = new_header.length + len - pos - linebreak;
										final byte[] new_buff = new byte[Math.max(1280, new_len)];
										System.arraycopy(new_header, 0, new_buff, 0, new_header.length);
										System.arraycopy(array, pos + linebreak, new_buff, new_header.length, len - pos - linebreak);
										len = new_len;
										array = new_buff;
									}
								}
							}
							catch (Exception e2) {
								LLog.D(LLog.GetLogCategory(), "Failed to parse url from http proxy stream. Error=" + e2);
							}
						}
					}
					// A non-negative limit caps what is passed on: with 100 bytes left and 150
					// read, 100 go out, the limit becomes 0 and the loop stops after writing. -1
					// means unlimited.
					if (this._dataLimit >= 0) {
						LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), (this._clientSide ? "Receiving data from server to client" : "Sending data from client to server") + "of len " + len + " remaining " + this._dataLimit);
						if (len > this._dataLimit) {
							len = this._dataLimit;
							this._dataLimit = 0;
						}
						else {
							this._dataLimit -= len;
						}
					}
					if (this._accumulator != null) {
						synchronized (this._accumulator) {
							// After unblockStream the buffer is idle, so reads go back to full
							// 1024-byte chunks.
							if (!this._accumulate) {
								required_len = 1024;
							}
							else {
								int accumulateOffset;
								int immediateLength;
								// The first _accumulateStartupDelay bytes skip the buffer: with
								// 300 left and 1024 read, 300 are written directly and 724 are
								// accumulated from offset 300.
								if (this._accumulateStartupDelay > 0) {
									LLog.D(LLog.GetLogCategory(), "Sending immediate data " + len + "/" + this._accumulateStartupDelay + " for accumulating connection" + (this._clientSide ? " from client " : " from server ") + this._hostAndIp + " and url " + this._url);
									if (this._accumulateStartupDelay >= len) {
										this._accumulateStartupDelay -= len;
										immediateLength = len;
										len = 0;
										accumulateOffset = 0;
									}
									else {
										LLog.D(LLog.GetLogCategory(), "Last skipped data " + len + "/" + this._accumulateStartupDelay + " before accumulating on connection" + (this._clientSide ? " from client " : " from server ") + this._hostAndIp + " and url " + this._url);
										len -= this._accumulateStartupDelay;
										accumulateOffset = this._accumulateStartupDelay;
										immediateLength = this._accumulateStartupDelay;
										this._accumulateStartupDelay = 0;
									}
								}
								else {
									accumulateOffset = 0;
									immediateLength = 0;
								}
								if (len > 0) {
									LLog.D(LLog.GetLogCategory(), "Accumulating data instead of sending it directly for connection " + (this._clientSide ? "from client " : "from server ") + this._hostAndIp + " and url " + this._url + " Length " + len + ", already accumulated " + this._accumulator.position() + ", remaining " + this._accumulator.remaining());
									this._accumulator.put(array, accumulateOffset, len);
									LLog.V(LLog.GetLogCategory(), "Accumulated " + new String(array, 0, immediateLength, "UTF-8"));
									// The buffer is written out when full, or when the data limit
									// has just run out, which also ends the loop.
									if (this._accumulator.remaining() == 0 || this._dataLimit == 0) {
										LLog.D(LLog.GetLogCategory(), "Accumulator is full, going to send " + this._accumulator.position());
										this._outStream.write(this._accumulator.array(), this._accumulator.arrayOffset(), this._accumulator.position());
										this._outStream.flush();
										this._accumulator.clear();
										if (this._dataLimit == 0) {
											LLog.I(LLog.GetLogCategory(), "Data limit was reached on connection" + (this._clientSide ? "from client" : "from server") + this._hostAndIp + " and url " + this._url);
											break;
										}
										required_len = 1024;
									}
									// Shrinks the next read so it fits the remaining space.
									if (this._accumulator.remaining() < required_len) {
										required_len = this._accumulator.remaining();
										LLog.D(LLog.GetLogCategory(), "Accumulator is almost full, going to read " + required_len);
									}
								}
								// From here len counts only the bytes to write directly, which is
								// 0 when everything went into the buffer.
								len = immediateLength;
							}
						}
					}
					if (len > 0) {
						this._outStream.write(array, 0, len);
						this._outStream.flush();
					}
					if (this._dataLimit == 0) {
						LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), (this._clientSide ? "Receiving data from server to client" : "Sending data from client to server") + ". Limit reached. Closing connection.");
						break;
					}
					// The timeout continues above skip this line, so a plain read that timed out
					// leaves the first-chunk checks for the next read.
					first_stream = false;
				}
				// Flushes held data once the loop ends normally, before finally closes the
				// streams.
				if (this._accumulator != null) {
					synchronized (this._accumulator) {
						if (this._accumulator.position() > 0) {
							LLog.D(LLog.GetLogCategory(), "Still have to send accumulated data after connection was closed " + (this._clientSide ? "from client " : "from server ") + this._hostAndIp + " and url " + this._url + " Length . already accumulated " + this._accumulator.position() + ", remaining " + this._accumulator.remaining());
							this._outStream.write(this._accumulator.array(), this._accumulator.arrayOffset(), this._accumulator.position());
							this._outStream.flush();
							this._accumulator.clear();
						}
					}
				}
			}
			catch (Exception ex2) {
				// On error the held data is still written if the output allows it; a failure here
				// is only logged.
				if (this._accumulator != null) {
					synchronized (this._accumulator) {
						if (this._accumulator.position() > 0) {
							try {
								this._outStream.write(this._accumulator.array(), this._accumulator.arrayOffset(), this._accumulator.position());
								this._outStream.flush();
							}
							catch (Exception e2) {
								LLog.I(LLog.GetLogCategory(), "Failed to send accumulated data after connection was closed. It was probably closed at the output end. Error = " + e2);
							}
						}
					}
				}
				LLog.E(LLog.GetLogCategory("HttpProxyForwarder"), "Connection closed " + (this._clientSide ? "client" : "server") + ". Failed to write data for " + this._hostAndIp + ". Error=" + ex2.toString());
			}
			finally {
				// Runs on every exit, so both sockets are closed and the task for the other
				// direction stops too.
				this.closeStream();
			}
		}
		
		/**
		 * Source and destination streams for this direction.
		 */
		private InputStream _inStream;
		private OutputStream _outStream;
		/**
		 * _inSocket is the socket whose read timeout readWithTimeout changes; closeStream closes
		 * both sockets.
		 */
		private Socket _inSocket;
		private Socket _outSocket;
		private String _hostAndIp;
		private String _url;
		private boolean _clientSide;
		/**
		 * Bytes still allowed through; -1 means unlimited and 0 ends the loop.
		 */
		private int _dataLimit;
		/**
		 * Bytes still to send directly before accumulation starts; counts down to 0.
		 */
		private int _accumulateStartupDelay;
		private int _bufferSize;
		/**
		 * Seconds of quiet after which held data is released; 0 or less means plain blocking
		 * reads.
		 */
		private int _accumulateTimeout;
		/**
		 * Droplet size in bytes, with the interval below in seconds; both must be positive to
		 * start the droplet thread.
		 */
		private int _accumulateDropletSizeBytes;
		private int _accumulateDropletInterval;
		/**
		 * Null unless _bufferSize is positive; its monitor is the lock for all accumulator state.
		 */
		private ByteBuffer _accumulator;
		/**
		 * Enables the first-chunk check and rewrite in run.
		 */
		private boolean _isBypassed;
	}
}
