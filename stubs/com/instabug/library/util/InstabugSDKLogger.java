// Stand-in for the core SDK (com.instabug.library), which can't be had: the SDK's logger, over android.util.Log.
package com.instabug.library.util;

import android.util.Log;

public final class InstabugSDKLogger {
    private InstabugSDKLogger() {
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    /** A "private" log line: the SDK's own verbose output. */
    public static void p(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }
}
