package com.instabug.apm.handler.uitrace.uiloading;

import android.os.Build;

import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.UiLoadingModel;
import com.instabug.apm.model.EmptyTimeMetric;
import com.instabug.apm.model.EventTimeMetricCapture;
import com.instabug.library.BuildFieldsProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the activity events of one screen visit to its loading stages: activity creation, start and
 * resume, each as a start timestamp ("_mus_st") and a duration ("_mus"), plus the end screen
 * loading stage when it was reported.
 * <p>
 * From API 29 on, each stage runs from its pre event to its post event (0-2, 3-5, 6-8). Below API
 * 29 only created, started and resumed are delivered, at the start of each callback, so each stage
 * runs from its event to the next one, and resume ends at the post-run capture (1-4, 4-7, 7-9).
 */
public class ActivityEventToUiLoadingModelMapperImpl implements ActivityEventToUiLoadingModelMapper {

    private static final String[] STAGES_NAMES = {"ac_on_c", "ac_on_st", "ac_on_r"};
    // {start event, end event} of each stage in STAGES_NAMES
    private static final int[][] API_29_STAGES_EVENTS = {{0, 2}, {3, 5}, {6, 8}};
    private static final int[][] LEGACY_STAGES_EVENTS = {{1, 4}, {4, 7}, {7, 9}};
    /**
     * The array must hold at least 11 entries, as indices up to this one are read.
     */
    private static final int END_SCREEN_LOADING_EVENT = 10;

    private static boolean isReported(@Nullable EventTimeMetricCapture timeMetric) {
        // An EmptyTimeMetric marks an event that was not captured.
        return timeMetric != null && !(timeMetric instanceof EmptyTimeMetric);
    }

    @Nullable
    @Override
    public UiLoadingModel getUiLoadingModel(EventTimeMetricCapture[] activityEventsTimeMetric) {
        int[][] stagesEvents = BuildFieldsProvider.provideBuildVersion() >= Build.VERSION_CODES.Q
                ? API_29_STAGES_EVENTS : LEGACY_STAGES_EVENTS;

        EventTimeMetricCapture firstEvent = activityEventsTimeMetric[stagesEvents[0][0]];
        EventTimeMetricCapture lastEvent = activityEventsTimeMetric[stagesEvents[stagesEvents.length - 1][1]];
        // Without the first and the last automatic events the loading span is unknown.
        if (!isReported(firstEvent) || !isReported(lastEvent)) {
            return null;
        }

        // Example: first event at wall clock 1,000,000 µs and a stage starting 500 µs later gives
        // "_mus_st" 1,000,500.
        long startTimeStampMicro = firstEvent.getTimeStampMicro();
        Map<String, Long> stages = new HashMap<>();
        for (int i = 0; i < STAGES_NAMES.length; i++) {
            EventTimeMetricCapture stageStart = activityEventsTimeMetric[stagesEvents[i][0]];
            EventTimeMetricCapture stageEnd = activityEventsTimeMetric[stagesEvents[i][1]];
            // A stage missing either event is left out; the model is still returned.
            if (isReported(stageStart) && isReported(stageEnd)) {
                // Stage timestamps are offsets on the monotonic clock from the first event's
                // wall-clock timestamp.
                stages.put(STAGES_NAMES[i] + "_mus_st",
                        startTimeStampMicro + stageStart.getDurationMicroStartingFrom(firstEvent));
                stages.put(STAGES_NAMES[i] + "_mus", stageEnd.getDurationMicroStartingFrom(stageStart));
            }
        }

        // Example: first event at 0 and last event at 300,000 µs monotonic gives 300,000.
        long mainThreadDurationMicro = lastEvent.getDurationMicroStartingFrom(firstEvent);
        long durationMicro = mainThreadDurationMicro;
        EventTimeMetricCapture endScreenLoadingEvent = activityEventsTimeMetric[END_SCREEN_LOADING_EVENT];
        if (isReported(endScreenLoadingEvent)) {
            // Compared on the monotonic clock. Example: last event at 300,000 and end at 450,000
            // give duration 450,000, "esl_mus_st" start+300,000 and "esl_mus" 150,000.
            if (endScreenLoadingEvent.getNanoTime() > lastEvent.getNanoTime()) {
                // The loading then spans up to the reported end, and the end stage starts where the
                // automatically collected loading ended.
                durationMicro = endScreenLoadingEvent.getDurationMicroStartingFrom(firstEvent);
                stages.put("esl_mus_st", startTimeStampMicro + mainThreadDurationMicro);
                stages.put("esl_mus", endScreenLoadingEvent.getDurationMicroStartingFrom(lastEvent));
            } else {
                // An end reported before the automatic loading ended is recorded as a zero-length
                // end stage.
                stages.put("esl_mus", 0L);
            }
        }

        UiLoadingModel uiLoadingModel = new UiLoadingModel();
        uiLoadingModel.setStartTimeStampMicro(startTimeStampMicro);
        uiLoadingModel.setDurationInMicro(durationMicro);
        uiLoadingModel.setStages(stages);
        return uiLoadingModel;
    }
}
