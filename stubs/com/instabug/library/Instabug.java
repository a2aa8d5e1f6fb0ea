// Stand-in for the core SDK (com.instabug.library), which can't be had: the SDK's entry point as far as this library uses it.
// The host hands over its context with build(Context); until then the SDK counts as not built.
package com.instabug.library;

import android.app.Application;
import android.content.Context;

import androidx.annotation.Nullable;

import com.instabug.library.core.eventbus.AppStateEventBus;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;

public final class Instabug {
    @Nullable
    private static volatile Context applicationContext;
    private static volatile boolean built;

    private Instabug() {
    }

    /**
     * Keeps the application context, marks the SDK built, and starts watching activity lifecycles
     * (for AppStateEventBus and InstabugInternalTrackingDelegate). Calling it with another
     * application moves the watching there.
     */
    public static synchronized void build(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) appContext = context;
        applicationContext = appContext;
        if (appContext instanceof Application) {
            Application application = (Application) appContext;
            AppStateEventBus.attach(application);
            InstabugInternalTrackingDelegate.getInstance().attach(application);
        }
        built = true;
    }

    /** Undoes build(): not built, no context, no lifecycle watching. */
    public static synchronized void reset() {
        built = false;
        applicationContext = null;
        AppStateEventBus.detach();
        InstabugInternalTrackingDelegate.getInstance().detach();
    }

    public static boolean isBuilt() {
        return built;
    }

    @Nullable
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
