/*
 * Provides the single IConfigResolver. The @Singleton provider reads config.properties from the
 * assets once per injector and wraps it in a ConfigResolver; configure adds no other bindings.
 */
package com.pelmerio.androliv;

import android.app.Application;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's RoboGuice module, named in the manifest: one ConfigResolver over the settings file.
 */
public class PelmerioModule extends AbstractModule {
    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    IConfigResolver provideConfigResolver(Application application) throws IOException {
        Properties settings = new Properties();
        // try-with-resources closes the asset stream. A missing file throws IOException, which
        // makes the injection fail.
        try (InputStream in = application.getAssets().open("config.properties")) {
            settings.load(in);
        }
        return new ConfigResolver(settings);
    }
}
