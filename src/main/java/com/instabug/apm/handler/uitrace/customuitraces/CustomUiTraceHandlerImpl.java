/*
 * Starts and ends one user-named UI trace at a time from calls on the main thread. The main thread
 * keeps the trace name and a weak reference to its activity, and takes the start and end readings:
 * time, battery, power save mode and orientation. The executor builds the wrapper, starts, ends or
 * cleans it, and hands its cache model to the UI trace handler. Each call sets or clears the
 * main-thread state before queuing its task, so the name changes at once and the wrapper follows
 * in queue order. Destroying the trace's activity ends the trace through forceStop.
 */
package com.instabug.apm.handler.uitrace.customuitraces;

import android.app.Activity;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.UiTraceCacheModel;
import com.instabug.apm.configuration.APMConfigurationProvider;
import com.instabug.apm.di.Provider;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.apm.model.EventTimeMetricCapture;
import com.instabug.apm.uitrace.UiTraceWrapper;
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks;
import com.instabug.apm.uitrace.handler.UiTraceHandler;
import com.instabug.apm.uitrace.handler.UiTraceWrapperHandler;
import com.instabug.apm.uitrace.model.UiTraceEndParams;
import com.instabug.apm.uitrace.model.UiTraceInitParams;
import com.instabug.apm.uitrace.util.UiTraceExtKt;
import com.instabug.apm.uitrace.util.UiTraceUtilsKt;
import com.instabug.apm.util.ErrorReporting;
import com.instabug.apm.util.device.APMDeviceStateProvider;
import com.instabug.library.factory.ParameterizedFactory;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

/**
 * Runs the user named (custom) UI trace. The calls come on the main thread, where the trace name and
 * its activity are kept; building, ending and storing the trace run in order on the executor.
 * A trace whose activity is destroyed is force stopped.
 */
public class CustomUiTraceHandlerImpl implements CustomUiTraceHandler, APMUiTraceActivityCallbacks {

    private final Executor executor;
    private final Provider<ParameterizedFactory<UiTraceWrapper, Long>> uiTraceWrapperFactoryProvider;
    private final UiTraceWrapperHandler uiTraceWrapperHandler;
    private final Provider<UiTraceHandler> uiTraceHandlerProvider;
    private final APMConfigurationProvider configurationProvider;
    private final APMDeviceStateProvider deviceStateProvider;
    private final Logger logger;

    /**
     * A non-null name means a trace is current for callers, even before the executor has built its
     * wrapper; volatile, so getCurrentUiTrace sees the latest value from any thread.
     */
    @Nullable
    private volatile String currentUiTraceName;
    /**
     * Weak, so the trace does not keep its activity from being collected; once the reference is
     * cleared, forceStop drops the trace instead of ending it.
     */
    @Nullable
    private WeakReference<Activity> currentActivityReference;
    // only touched on the executor
    @Nullable
    private UiTraceWrapper currentUiTrace;

    public CustomUiTraceHandlerImpl(@NonNull Executor executor,
                                    @NonNull Provider<ParameterizedFactory<UiTraceWrapper, Long>> uiTraceWrapperFactoryProvider,
                                    @NonNull UiTraceWrapperHandler uiTraceWrapperHandler,
                                    @NonNull Provider<UiTraceHandler> uiTraceHandlerProvider,
                                    @NonNull APMConfigurationProvider configurationProvider,
                                    @NonNull APMDeviceStateProvider deviceStateProvider,
                                    @NonNull Logger logger) {
        this.executor = executor;
        this.uiTraceWrapperFactoryProvider = uiTraceWrapperFactoryProvider;
        this.uiTraceWrapperHandler = uiTraceWrapperHandler;
        this.uiTraceHandlerProvider = uiTraceHandlerProvider;
        this.configurationProvider = configurationProvider;
        this.deviceStateProvider = deviceStateProvider;
        this.logger = logger;
    }

    /**
     * The caller passes its own looper; any other looper, null included, logs an error that names
     * apiName and rejects the call.
     */
    private boolean isMainLooper(@Nullable Looper looper, @NonNull String apiName) {
        if (looper != Looper.getMainLooper()) {
            logger.logSDKError(apiName + " wasn't called as it should be called from the main thread.");
            return false;
        }
        return true;
    }

    /**
     * Custom UI traces need APM and the UI traces feature, the same gate the manager uses to
     * register this handler.
     */
    private boolean canCaptureCustomUiTraces(@NonNull String traceName) {
        if (!configurationProvider.isAPMEnabled()) {
            logger.logSDKError("Ui trace \"" + traceName + "\" wasn't started as APM is disabled.");
            return false;
        }
        if (!configurationProvider.isUiHangsFeatureEnabled()) {
            logger.logSDKError("Ui trace \"" + traceName + "\" wasn't started as the UI traces feature seems to be disabled for your company.");
            return false;
        }
        return true;
    }

    @Override
    public void startUiTrace(@NonNull String traceName, Activity activity, @Nullable Looper looper) {
        if (!isMainLooper(looper, "startUiTrace")) return;
        // The name is trimmed first, so a blank name such as "  " is rejected as well.
        if (traceName.trim().isEmpty()) {
            logger.logSDKError("Ui trace wasn't started as its name is empty.");
            return;
        }
        if (!canCaptureCustomUiTraces(traceName)) return;
        if (activity == null) {
            logger.logSDKError("Ui trace \"" + traceName + "\" wasn't started as there is no current activity.");
            return;
        }

        // A new trace ends the running one, so at most one custom trace is current.
        if (currentUiTraceName != null) {
            // The old trace's end task is queued before this start's task, so the executor ends
            // the old wrapper before the new one replaces currentUiTrace.
            forceStop();
        }

        // One capture supplies every time value passed below, so all of them describe the same
        // moment.
        EventTimeMetricCapture timeMetric = new EventTimeMetricCapture();
        // An activity with no title gives an empty screen title.
        String screenTitle = activity.getTitle() != null ? activity.getTitle().toString() : "";
        UiTraceInitParams initParams = new UiTraceInitParams(
                timeMetric.getTimeStampMicro(),
                timeMetric.getTimeStampMicro(),
                timeMetric.getMicroTime(),
                deviceStateProvider.getBatteryLevel(activity),
                deviceStateProvider.isPowerSaveModeEnabled(activity),
                deviceStateProvider.getScreenOrientation(activity),
                traceName,
                screenTitle,
                true
        );
        // Set before the task runs, so getCurrentUiTrace and a following endUiTrace see the trace
        // at once.
        currentUiTraceName = traceName;
        currentActivityReference = new WeakReference<>(activity);

        executor.execute(() -> {
            try {
                ParameterizedFactory<UiTraceWrapper, Long> factory = uiTraceWrapperFactoryProvider.invoke();
                // With no factory, no wrapper is made, but the name stays set; a later end then
                // finds no wrapper and stores nothing.
                if (factory == null) return;
                UiTraceWrapper uiTrace = factory.create(initParams.getTraceId());
                uiTraceWrapperHandler.start(uiTrace, initParams);
                // Assigned on the executor after the wrapper has started, so end or clean tasks
                // queued later find it.
                currentUiTrace = uiTrace;
                UiTraceHandler uiTraceHandler = uiTraceHandlerProvider.invoke();
                // The cache model is saved as the trace starts, and it is passed to the handler
                // again when the trace ends.
                if (uiTraceHandler != null) uiTraceHandler.saveIfPossible(uiTrace.getCacheModel());
                logger.logSDKDebug("Custom UI Trace \"" + traceName + "\" has started.");
            } catch (Throwable t) {
                // Failures are reported and logged inside the task, so they do not reach the
                // executor.
                ErrorReporting.reportAndLogError(logger, "Error while starting custom ui trace \"" + traceName + "\"", t);
            }
        });
    }

    @Override
    public void endUiTrace(Activity activity, @Nullable Looper looper) {
        if (!isMainLooper(looper, "endUiTrace")) return;
        // A call with no current trace or no activity is ignored without a log. The activity
        // passed here supplies the end readings, not the activity the trace started on.
        if (currentUiTraceName == null || activity == null) return;
        end(activity);
    }

    @Nullable
    @Override
    public String getCurrentUiTrace() {
        return currentUiTraceName;
    }

    /**
     * Ends the running trace now, with the activity it was started on.
     */
    @Override
    public void forceStop() {
        if (currentUiTraceName == null) return;
        Activity activity = currentActivityReference != null ? currentActivityReference.get() : null;
        if (activity == null) {
            // The activity is gone, so the trace can't be ended: it is dropped without being stored.
            currentUiTraceName = null;
            currentActivityReference = null;
            // This task is queued after the start task, so the wrapper it cleans is the one that
            // start made, if any.
            executor.execute(() -> {
                try {
                    if (currentUiTrace != null) uiTraceWrapperHandler.clean(currentUiTrace);
                    currentUiTrace = null;
                } catch (Throwable t) {
                    ErrorReporting.reportAndLogError(logger, "Error while stopping custom ui trace", t);
                }
            });
            return;
        }
        end(activity);
    }

    private void end(@NonNull Activity activity) {
        // Copied before the field is cleared, so the executor's log names the trace that ended.
        String traceName = currentUiTraceName;
        // End readings are taken now, on the calling thread, so the trace's duration ends at this
        // call and not when the task runs.
        UiTraceEndParams endParams = UiTraceUtilsKt.getUiTraceEndParams(
                activity, deviceStateProvider, new EventTimeMetricCapture().getMicroTime()
        );
        // Cleared before queuing, so a startUiTrace right after this begins a fresh trace and does
        // not end this one a second time.
        currentUiTraceName = null;
        currentActivityReference = null;

        executor.execute(() -> {
            try {
                // Tasks run in order, so this is the wrapper of the last start queued before this
                // end. It is null when the factory was missing or the start failed, and then
                // nothing is stored.
                UiTraceWrapper uiTrace = currentUiTrace;
                if (uiTrace == null) return;
                currentUiTrace = null;
                uiTraceWrapperHandler.end(uiTrace, endParams);
                UiTraceHandler uiTraceHandler = uiTraceHandlerProvider.invoke();
                if (uiTraceHandler != null) uiTraceHandler.end(uiTrace.getCacheModel());
                UiTraceCacheModel cacheModel = uiTrace.getCacheModel();
                logger.logSDKDebug("Custom UI Trace \"" + traceName + "\" has ended.\nTotal duration: "
                        + UiTraceExtKt.getTotalDurationInSeconds(cacheModel) + " seconds");
            } catch (Throwable t) {
                ErrorReporting.reportAndLogError(logger, "Error while ending custom ui trace \"" + traceName + "\"", t);
            }
        });
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Compared by identity, so other activities are ignored. The reference still yields this
        // activity, so forceStop ends the trace with its readings rather than dropping it.
        Activity traceActivity = currentActivityReference != null ? currentActivityReference.get() : null;
        if (traceActivity == activity) {
            forceStop();
        }
    }
}
