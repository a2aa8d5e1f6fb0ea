package com.instabug.apm.handler.uitrace.uiloading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.UiLoadingModel;
import com.instabug.apm.model.EventTimeMetricCapture;

/**
 * Handles ui loading metric collection of activity events and
 * constructs the {@link UiLoadingModel} from the collected metrics
 */
public interface UiLoadingMetricHandler {

    /**
     * Validates and adds a specified event type and its corresponding time metric to the collection.
     *
     * @param eventType The type of event to be added. Must be within the valid range of event types.
     * @param timeMetricCapture The time metric measurement associated with the event. Contains timing data.
     */
    void addActivityEvent(int eventType, @NonNull EventTimeMetricCapture timeMetricCapture);

    /**
     * registers the screen loading end event from
     * the received time metric if the event has never been reported.
     *
     * @param timeMetricCapture time metric captured for the end of loading new screen.
     */
    void onScreenLoadingEnded(EventTimeMetricCapture timeMetricCapture);

    /**
     * get a valid {@link UiLoadingModel} if possible.
     *
     * @return the model if {@link UiLoadingModel#isValid()}, otherwise null
     */
    @Nullable
    UiLoadingModel getUiLoadingModel();

    /**
     * checks if the event at the received index has never been registered before.
     *
     * @param eventType index of the event
     */
    boolean hasEventNeverBeenReportedBefore(int eventType);
}
