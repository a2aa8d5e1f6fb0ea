// Stand-in for the core SDK (com.instabug.library), which can't be had: tracks the host's resumed activity.
package com.instabug.library.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Holds a weak reference to the activity that was resumed last and not yet paused. It watches the
 * Application given to attach(), which Instabug.build does.
 */
public final class InstabugInternalTrackingDelegate {
    private static final InstabugInternalTrackingDelegate INSTANCE = new InstabugInternalTrackingDelegate();

    @Nullable
    private volatile WeakReference<Activity> currentActivity;
    @Nullable
    private Application application;

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            clearIf(activity);
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            clearIf(activity);
        }

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }
    };

    private InstabugInternalTrackingDelegate() {
    }

    public static InstabugInternalTrackingDelegate getInstance() {
        return INSTANCE;
    }

    @Nullable
    public Activity getCurrentActivity() {
        WeakReference<Activity> ref = currentActivity;
        return ref != null ? ref.get() : null;
    }

    public synchronized void attach(@NonNull Application application) {
        if (this.application == application) return;
        detach();
        this.application = application;
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    public synchronized void detach() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
            application = null;
        }
        currentActivity = null;
    }

    private void clearIf(Activity activity) {
        WeakReference<Activity> ref = currentActivity;
        if (ref != null && ref.get() == activity) {
            currentActivity = null;
        }
    }
}
