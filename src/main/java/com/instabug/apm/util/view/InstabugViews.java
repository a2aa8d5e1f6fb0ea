package com.instabug.apm.util.view;

import android.app.Activity;

import com.instabug.library._InstabugActivity;

public abstract class InstabugViews {

    /**
     * @param screen the activity to be checked.
     * @return true if the activity is one of Instabug's own activities.
     */
    public static boolean isInstabugActivity(Activity screen) {
        // False for null, because instanceof is false for null.
        return screen instanceof _InstabugActivity;
    }
}
