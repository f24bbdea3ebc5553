/*
 * Tests the configuration singleton that tracks which content-filter provider is chosen and which
 * setup step comes next. setUp resets the singleton before every test, so no state carries over.
 * The step test changes the injected shared preferences, the shadow device policy manager and the
 * static setup flag, then checks how each change moves the step. The certificate test points the
 * JVM trust store at a CA built for the test and clears those properties in finally.
 */
package com.pelmerio.androliv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.pelmerio.androliv.Utils.ConfigurationChecker;
import com.pelmerio.androliv.Utils.ContentFilterProviders;
import com.pelmerio.androliv.Utils.CurrentStep;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * Fresh for every test; setUp assigns it before any test body runs.
     */
    private ConfigurationChecker checker;

    /** A new checker, injected from this test's application (the one of an earlier test outlives it). */
    private ConfigurationChecker newChecker() throws Exception {
        Field instance = ConfigurationChecker.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // A null target sets the static field, so the getInstance call below has no cached
        // instance to return and builds a new one.
        instance.set(null, null);
        return ConfigurationChecker.getInstance();
    }

    @Before
    public void setUp() throws Exception {
        checker = newChecker();
    }

    @Test
    public void selectedProviderIsReadBackAsSelected() {
        // Before any selection, the checker reports PROVIDER0.
        assertEquals(ContentFilterProviders.PROVIDER0, checker.getSelectedProvider());
        for (ContentFilterProviders provider : ContentFilterProviders.values()) {
            checker.setSelectedProvider(provider);
            assertEquals(provider, checker.getSelectedProvider());
        }
        // The test expects the number to pick the enum constant of the same number, so 5 gives
        // PROVIDER5.
        checker.setProviderInt(5);
        assertEquals(ContentFilterProviders.PROVIDER5, checker.getSelectedProvider());
        // clearSteps drops the selection, which falls back to PROVIDER0.
        checker.clearSteps();
        assertEquals(ContentFilterProviders.PROVIDER0, checker.getSelectedProvider());
    }

    @Test
    public void setupStepsAreWalkedInOrder() throws Exception {
        // Taken from the same injector the checker uses, so preference writes below change what
        // getCurrentStep returns.
        SharedPreferences preferences = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SharedPreferences.class);
        DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The same checker is asked after each change, so the step is recomputed from current
        // state: no provider, then privacy policy, device admin, device owner and done.
        assertEquals(CurrentStep.STEP0, checker.getCurrentStep());
        checker.setProviderInt(3);
        assertEquals(CurrentStep.PRIVACY_POLICY, checker.getCurrentStep());
        preferences.edit().putBoolean("privacy.policy", true).apply();
        assertEquals(CurrentStep.DEVICE_ADMIN, checker.getCurrentStep());
        shadowOf(dpm).setActiveAdmin(PelmerioDeviceAdminReceiver.getComponent());
        // Reset so the asserts can show that the device-owner step leaves the flag false and that
        // reaching INITIAL_SETUP_DONE sets it.
        PelmerioApplication.setup_done = false;
        assertEquals(CurrentStep.DEVICE_OWNER, checker.getCurrentStep());
        assertFalse(PelmerioApplication.setup_done);
        shadowOf(dpm).setDeviceOwner(PelmerioDeviceAdminReceiver.getComponent());
        assertEquals(CurrentStep.INITIAL_SETUP_DONE, checker.getCurrentStep());
        assertTrue(PelmerioApplication.setup_done);

        // A new checker is built after each settings override, so it starts from the changed
        // settings. With this filter type, one more step comes before setup is done, and its
        // preference flag clears it.
        ProxyTest.overrideSettings("filter.type", "sam");
        assertEquals(CurrentStep.SAMSUNG_KNOX, newChecker().getCurrentStep());
        preferences.edit().putBoolean("samsung.knox", true).apply();
        assertEquals(CurrentStep.INITIAL_SETUP_DONE, newChecker().getCurrentStep());
        // Once the device is marked unsupported, the step is NOT_SUPPORTED even though every other
        // step is already met.
        ProxyTest.overrideSettings("device.supported", "false");
        assertEquals(CurrentStep.NOT_SUPPORTED, newChecker().getCurrentStep());
    }

    @Test
    public void proxyLoginIsCreatedOnlyWhenBothPartsAreSet() {
        assertFalse(checker.isUserNameAndPasswordCreated());
        checker.saveUserNameAndPassword("alice", "");
        // An empty password does not count; both the name and the password must be set.
        assertFalse(checker.isUserNameAndPasswordCreated());
        checker.saveUserNameAndPassword("alice", "s3cret");
        assertTrue(checker.isUserNameAndPasswordCreated());
        assertEquals("alice", checker.getProxyUserName());
        assertEquals("s3cret", checker.getProxyPassword());
    }

    @Test
    public void providerCodesGiveTheirNumberAndUnknownGivesZero() {
        // Known code strings give their provider number and any other string gives 0.
        assertEquals(1, checker.isProviderNumberValid("4107"));
        assertEquals(22, checker.isProviderNumberValid("4254"));
        assertEquals(0, checker.isProviderNumberValid("1234"));
    }

    @Test
    public void providerCertificateIsLookedUpAmongTrustedCas() throws Exception {
        // With no trust store property set, neither provider's certificate is found.
        assertFalse(checker.isCertificateForProviderInstall(ContentFilterProviders.PROVIDER1));
        assertFalse(checker.isCertificateForProviderInstall(ContentFilterProviders.PROVIDER21));
        TestCertificates ca = new TestCertificates("Filter Provider 19 Root CA");
        // These properties make the default JSSE trust store the generated PKCS12 file. The
        // finally block clears them so later tests get the default again.
        System.setProperty("javax.net.ssl.trustStore", ca.trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TestCertificates.PASSWORD);
        try {
            // The test expects a CA with this common name to match PROVIDER21 but not PROVIDER20.
            assertTrue(checker.isCertificateForProviderInstall(ContentFilterProviders.PROVIDER21));
            assertFalse(checker.isCertificateForProviderInstall(ContentFilterProviders.PROVIDER20));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    public void providerImageIsTheSelectedProvidersDrawable() {
        // With no provider, and with provider 13, the result is 0; providers 1 and 12 give their
        // drawables.
        assertEquals(0, Utils.getProviderImage());
        checker.setProviderInt(1);
        assertEquals(R.drawable.prov_jew, Utils.getProviderImage());
        checker.setProviderInt(12);
        assertEquals(R.drawable.prov_orbit, Utils.getProviderImage());
        checker.setProviderInt(13);
        assertEquals(0, Utils.getProviderImage());
    }

    @Test
    public void alertShowsTheStringOnTheActivity() {
        // setup() drives the activity through create, start and resume so a dialog can be shown on
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.showAlertWithText(R.string.app_name, activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's message view holds the resolved text of the string resource.
        assertEquals("Pelmerio Filter", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
