/*
 * Sends APM log messages to Android logcat under the "IBG-APM" tag, gated by the level read from
 * the configuration provider on every call. Each logSDK method also passes the message to
 * InstabugSDKLogger without that check. Levels are error 1, warning 2, info 3, debug 4 and verbose
 * 5, so a configured level of 3 lets e, w and i print but hides d and v.
 */
package com.instabug.apm.logger.internal;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.instabug.apm.configuration.APMConfigurationProvider;
import com.instabug.library.util.InstabugSDKLogger;

public class Logger {

    @NonNull
    private final APMConfigurationProvider configurationProvider;

    public Logger(@NonNull APMConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    public void logSDKVerbose(@NonNull String message) {
        v(message);
        logSDKProtected(message);
    }

    public void logSDKInfo(@NonNull String message) {
        i(message);
        logSDKProtected(message);
    }

    public void logSDKDebug(@NonNull String message) {
        d(message);
        logSDKProtected(message);
    }

    public void logSDKWarning(@NonNull String message) {
        w(message);
        logSDKProtected(message);
    }

    /**
     * Joins the message and throwable.toString() with ". ", so only the exception's class and
     * message are logged, not its stack trace.
     */
    public void logSDKError(@NonNull String message, @NonNull Throwable throwable) {

        e(message + ". " + throwable.toString());
        logSDKProtected(message + ". " + throwable.toString());

    }

    /**
     * Skips logcat and its level check, and hands the throwable itself to InstabugSDKLogger.e.
     */
    public void logSDKErrorWithStackTrace(@NonNull String message, @NonNull Throwable throwable) {
        logSDKErrorProtected(message, throwable);
    }

    public void logSDKError(@NonNull String message) {
        e(message);
        logSDKProtected(message);
    }

    /**
     * Runs regardless of the configured level; every logSDK method except the stack-trace variant
     * ends here.
     */
    public void logSDKProtected(@NonNull String message) {
        InstabugSDKLogger.p("IBG-APM", message);
    }

    public void logSDKErrorProtected(@NonNull String message, Throwable throwable) {
        InstabugSDKLogger.e("IBG-APM", message, throwable);
    }

    public void v(String message) {
        if (shouldPrintLog(5))
            Log.v("IBG-APM", message);
    }

    public void i(String message) {
        // Info uses 3, below debug's 4, so at level 3 info prints while debug stays hidden.
        if (shouldPrintLog(3))
            Log.i("IBG-APM", message);
    }

    public void d(String message) {
        if (shouldPrintLog(4))
            Log.d("IBG-APM", message);
    }

    public void w(String message) {
        if (shouldPrintLog(2))
            Log.w("IBG-APM", message);
    }

    public void e(String message) {
        if (shouldPrintLog(1))
            Log.e("IBG-APM", message);
    }

    // A configured level of 0 disables logging; otherwise levels up to the configured one are printed.
    @VisibleForTesting
    boolean shouldPrintLog(int logLevel) {
        int remoteLogLevel = configurationProvider.getLogLevel();
        return remoteLogLevel != 0
                && logLevel <= remoteLogLevel;
    }
}
