/*
 * Owns one HttpProxyForwarderServer. The first start command creates and starts it, and destroy
 * stops and drops it.
 */
package com.pelmerio.androliv.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelmerio.androliv.HttpProxyForwarderServer;
import com.pelmerio.androliv.LLog;

/**
 * The app's service: while it runs, the local proxy runs.
 */
public class MainService extends Service {
    private HttpProxyForwarderServer proxyServer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands find the server already set and do nothing, so the port is bound
        // once.
        if (proxyServer == null) {
            try {
                proxyServer = new HttpProxyForwarderServer(false);
                proxyServer.start();
            } catch (Exception e) {
                // If construction fails the field stays null, so the next start command tries
                // again.
                LLog.E(LLog.GetLogCategory(), "Failed to start the local proxy", e);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which brings
        // the proxy back.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (proxyServer != null) {
            proxyServer.stop();
            proxyServer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    public interface ResponseMainService {
        void extract(boolean result);
    }
}
