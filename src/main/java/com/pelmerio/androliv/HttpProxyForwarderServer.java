/*
 * Runs an accept loop on a cached thread pool that also runs every per-client HttpProxyThread. The
 * constructor binds the socket, start launches the loop, and stop closes the socket and the
 * monitored connections, then shuts the pool down. Settings come through a static ConfigResolver
 * that the package-private getters read for each client. The static internetBlocked flag is
 * checked on every accepted connection.
 */
package com.pelmerio.androliv;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.RoboGuice;

/**
 * The local proxy. It listens on local.port of 127.0.0.1 and hands each client to an
 * HttpProxyThread, which sends the request to the provider's filtering proxy or straight out.
 */
public class HttpProxyForwarderServer implements Runnable {
    /**
     * Static and reassigned by each constructor, so the most recently built server's resolver
     * serves every instance.
     */
    static ConfigResolver configResolver;
    /**
     * Set by PublicWorker.blockInternet: while true, clients are closed as soon as they connect.
     */
    static volatile boolean internetBlocked = false;

    final boolean isSimpleForwarder;
    private final ServerSocket serverSocket;
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private final List<HttpProxyThread> monitoredThreads = new ArrayList<>();

    public HttpProxyForwarderServer(boolean isSimpleForwarder) throws IOException {
        // The cast is needed because getSetting exists only on ConfigResolver, not on
        // IConfigResolver. Any other binding throws ClassCastException here.
        configResolver = (ConfigResolver) RoboGuice.getInjector(PelmerioApplication.getAppContext()).getInstance(IConfigResolver.class);
        this.isSimpleForwarder = isSimpleForwarder;
        serverSocket = new ServerSocket();
        // Address reuse must be set before bind to take effect. It lets a restarted proxy bind the
        // port again while old connections linger in TIME_WAIT.
        serverSocket.setReuseAddress(true);
        // A missing or non-numeric local.port throws NumberFormatException here, before anything
        // listens. Binding the loopback address keeps the port out of reach of other hosts.
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(configResolver.getSetting("local.port"))));
    }

    public void start() {
        executorService.submit(this);
    }

    @Override
    public void run() {
        LLog.I(LLog.GetLogCategory("HttpProxyForwarder"), "Local proxy listening on " + serverSocket.getLocalSocketAddress());
        // When stop closes the socket, the blocked accept throws and the exception is logged. The
        // loop condition then sees the socket closed and ends.
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                // Checked once per connection, so a change of the flag affects only later clients,
                // not ones already handed off.
                if (internetBlocked) {
                    LLog.W(LLog.GetLogCategory("HttpProxyForwarder"), "Internet access is blocked. Closing client connection.");
                    client.close();
                    continue;
                }
                // The same pool runs this loop and all client tasks, and a cached pool adds a
                // thread for each concurrent task.
                executorService.submit(new HttpProxyThread(this, client, executorService));
            } catch (IOException e) {
                LLog.I(LLog.GetLogCategory("HttpProxyForwarder"), "Local proxy stopped accepting: " + e);
            }
        }
    }

    /**
     * Stops accepting clients and closes the monitored connections.
     */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            LLog.E(LLog.GetLogCategory("HttpProxyForwarder"), "Failed to close the local proxy", e);
        }
        // Holding the lock keeps additions from interleaving with the close-and-clear pass.
        synchronized (monitoredThreads) {
            for (HttpProxyThread thread : monitoredThreads) {
                thread.close();
            }
            monitoredThreads.clear();
        }
        // shutdown refuses new tasks but lets running ones finish, so connections outside the
        // monitored list end on their own.
        executorService.shutdown();
    }

    void AddThreadToMonitored(HttpProxyThread thread) {
        synchronized (monitoredThreads) {
            monitoredThreads.add(thread);
        }
    }

    String GetProxyServer() {
        return configResolver.getSetting("proxy.server");
    }

    int GetProxyPort() {
        // Parsed on every call, so a missing or non-numeric proxy.port throws
        // NumberFormatException at the call.
        return Integer.parseInt(configResolver.getSetting("proxy.port"));
    }

    /**
     * An empty key means Basic proxy login.
     */
    String GetProxyAesKey() {
        return configResolver.getSetting("proxy.aes.key");
    }

    String GetProxyUsername() {
        // The login comes from the stored credentials, not the settings file, and must be saved
        // before a client needs it.
        return Utils.ConfigurationChecker.getInstance().getProxyUserName();
    }

    String GetProxyPassword() {
        return Utils.ConfigurationChecker.getInstance().getProxyPassword();
    }
}
