package com.pelmerio.androliv;

import android.app.Application;
import android.content.Context;

import roboguice.RoboGuice;

public class PelmerioApplication extends Application {
    static {
        // The modules are named in the manifest; no annotation database is generated for them.
        RoboGuice.setUseAnnotationDatabases(false);
    }

    private static Context appContext;
    public static boolean setup_done = false;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
