/*
 * A device-admin receiver with two static helpers. Both use the application context, so they work
 * only after PelmerioApplication.onCreate has stored it.
 */
package com.pelmerio.androliv;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

public class PelmerioDeviceAdminReceiver extends DeviceAdminReceiver {
    public static ComponentName getComponent() {
        return new ComponentName(PelmerioApplication.getAppContext(), PelmerioDeviceAdminReceiver.class);
    }

    public static boolean isDeviceOwner() {
        Context context = PelmerioApplication.getAppContext();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Returns false when no DevicePolicyManager is available or when this package is not the
        // device owner.
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }
}
