/*
 * Collects timing captures for up to 11 activity event types in a fixed array and turns them into
 * a UiLoadingModel through the injected mapper. Automatic events arrive through addActivityEvent,
 * the manual screen-loading end goes through onScreenLoadingEnded into slot 10, and
 * getUiLoadingModel passes the whole array to the mapper. A slot counts as unreported while it
 * holds an EmptyTimeMetric, so each event type keeps only its first capture.
 */
package com.instabug.apm.handler.uitrace.uiloading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.UiLoadingModel;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.apm.model.EmptyTimeMetric;
import com.instabug.apm.model.EventTimeMetricCapture;

import java.util.Arrays;

public class UiLoadingMetricHandlerImpl implements UiLoadingMetricHandler {
    private final ActivityEventToUiLoadingModelMapper mapper;
    private final Logger apmLogger;
    // one slot per event type
    private final EventTimeMetricCapture[] activityEventsTimeMetric = new EventTimeMetricCapture[11];

    public UiLoadingMetricHandlerImpl(@NonNull ActivityEventToUiLoadingModelMapper uiLoadingModelMapper,
                                      @NonNull Logger apmLogger
    ) {
        this.mapper = uiLoadingModelMapper;
        this.apmLogger = apmLogger;
        // One shared EmptyTimeMetric instance fills all 11 slots; the instanceof check reads any
        // slot holding it as never reported.
        Arrays.fill(activityEventsTimeMetric, new EmptyTimeMetric());
    }

    private boolean isValidEventIndex(int index) {
        // Bounds are tested before the slot lookup, so an out-of-range index yields false instead
        // of throwing.
        return index >= 0 && index < activityEventsTimeMetric.length && hasEventNeverBeenReportedBefore(index);
    }

    private boolean hasEventBeenReportedAfterTimeNano(int index, long timeNano) {
        return activityEventsTimeMetric[index].getNanoTime() > timeNano;
    }

    private boolean hasEventNotBeenReportedOrBeenReportedAfterTimeNano(int index, long timeNano) {
        return hasEventNeverBeenReportedBefore(index) || hasEventBeenReportedAfterTimeNano(index, timeNano);
    }

    // events 8 and 9 are the last automatically collected loading events
    private boolean hasLastAutomaticUiLoadingEventNotBeenCollectedBeforeTimeNano(long timeNano) {
        // True when neither event 8 nor event 9 was captured at or before timeNano; for example, 8
        // at 500, 9 empty and a call at 400 gives true for both.
        return hasEventNotBeenReportedOrBeenReportedAfterTimeNano(8, timeNano) &&
                hasEventNotBeenReportedOrBeenReportedAfterTimeNano(9, timeNano);
    }

    @Override
    public void addActivityEvent(int eventType, @NonNull EventTimeMetricCapture timeMetricCapture) {
        // Invalid or repeated event types are dropped without logging.
        if (isValidEventIndex(eventType)) {
            activityEventsTimeMetric[eventType] = timeMetricCapture;
        }
    }

    // event 10 holds the manually reported screen loading end
    @Override
    public void onScreenLoadingEnded(EventTimeMetricCapture timeMetricCapture) {
        if (!hasEventNeverBeenReportedBefore(10)) {
            if (apmLogger != null) {
                apmLogger.logSDKWarning("endScreenLoading has already been called for the current screen visit. Multiple calls to this API are not allowed during a single screen visit, only the first call will be considered.");
            }
            return;
        }

        if (hasLastAutomaticUiLoadingEventNotBeenCollectedBeforeTimeNano(timeMetricCapture.getNanoTime())) {
            if (apmLogger != null) {
                apmLogger.logSDKError("endScreenLoading was called too early in the Screen Loading cycle. Please make sure to call the API after the screen is done loading.");
            }
        }
        // An early call is still recorded after the error is logged.
        activityEventsTimeMetric[10] = timeMetricCapture;
    }

    @Override
    @Nullable
    public UiLoadingModel getUiLoadingModel() {
        if (mapper == null) {
            return null;
        }
        UiLoadingModel uiLoadingModel = mapper.getUiLoadingModel(activityEventsTimeMetric);
        // Both a null result from the mapper and an invalid model become null.
        return uiLoadingModel != null && uiLoadingModel.isValid() ? uiLoadingModel : null;
    }

    @Override
    public boolean hasEventNeverBeenReportedBefore(int eventType) {
        // No bounds check here, so an index outside 0 to 10 throws ArrayIndexOutOfBoundsException.
        return activityEventsTimeMetric[eventType] instanceof EmptyTimeMetric;
    }

}
