package com.instabug.apm.handler.uitrace.uiloading;

import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.UiLoadingModel;
import com.instabug.apm.model.EventTimeMetricCapture;

/**
 * Implementations receive the handler's own array, indexed by event type, where unreported slots
 * hold an EmptyTimeMetric rather than null.
 */
public interface ActivityEventToUiLoadingModelMapper {

    /**
     * map an array of {@link EventTimeMetricCapture} to a valid {@link UiLoadingModel} if possible.
     *
     * @param activityEventsTimeMetric array of Activity Events time metric with a fixed size of 11
     */
    @Nullable
    UiLoadingModel getUiLoadingModel(EventTimeMetricCapture[] activityEventsTimeMetric);
}
