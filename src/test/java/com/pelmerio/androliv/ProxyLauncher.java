package com.pelmerio.androliv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelmerio.androliv.vpn.MainService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * Starts the program in Robolectric, as the README says:
 * mvn -q test -Dtest=ProxyLauncher -Dproxy.user=USER -Dproxy.password=PASSWORD
 * It stores the proxy login as the app's setup does, starts MainService and runs until Ctrl+C.
 * Its name keeps it out of the tests that mvn test runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyLauncher {
    @Test
    public void run() throws Exception {
        Utils.ConfigurationChecker.getInstance().saveUserNameAndPassword(System.getProperty("proxy.user", ""), System.getProperty("proxy.password", ""));
        Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        ConfigResolver settings = (ConfigResolver) RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(IConfigResolver.class);
        System.out.println("Local proxy listening on 127.0.0.1:" + settings.getSetting("local.port")
                + ", filtering through " + settings.getSetting("proxy.server") + ":" + settings.getSetting("proxy.port")
                + ". Ctrl+C stops it.");
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
