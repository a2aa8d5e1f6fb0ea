package com.instabug.apm.handler.uitrace.customuitraces;

import android.app.Activity;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Contract for custom UI traces, where at most one trace is current at a time. endUiTrace and
 * forceStop do nothing when no trace is active, and getCurrentUiTrace then returns null. The
 * looper argument may be null on both start and end.
 */
public interface CustomUiTraceHandler {

    /**
     * Starts a new custom UI trace with the given name.
     *
     * @param traceName the name of the trace being started
     * @param activity the Activity the trace belongs to
     * @param looper   optional Looper
     */
    void startUiTrace(@NonNull String traceName, Activity activity, @Nullable Looper looper);


    /**
     * Ends the currently active custom UI trace, if any.
     *
     * @param activity the activity that started the trace
     * @param looper   optional Looper
     */
    void endUiTrace(Activity activity, @Nullable Looper looper);

    /**
     * Returns the name of the currently active trace, or null if no trace is active.
     *
     * @return the current trace name, or null
     */
    @Nullable
    String getCurrentUiTrace();

    /**
     * Forcibly stops the currently active trace, if any.
     */
    void forceStop();
}
