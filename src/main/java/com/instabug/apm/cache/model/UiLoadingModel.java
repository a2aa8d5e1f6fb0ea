package com.instabug.apm.cache.model;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * The loading of one screen visit: when it started, how long it took and the duration and start of
 * each of its stages, keyed by stage name. Times are in microseconds.
 */
public class UiLoadingModel {

    @Nullable
    private String type;
    private long startTimeStampMicro;
    private long durationInMicro;
    @Nullable
    private Map<String, Long> stages;

    public UiLoadingModel() {
    }

    @Nullable
    public String getType() {
        return type;
    }

    public void setType(@Nullable String type) {
        this.type = type;
    }

    public long getStartTimeStampMicro() {
        return startTimeStampMicro;
    }

    public void setStartTimeStampMicro(long startTimeStampMicro) {
        this.startTimeStampMicro = startTimeStampMicro;
    }

    public long getDurationInMicro() {
        return durationInMicro;
    }

    public void setDurationInMicro(long durationInMicro) {
        this.durationInMicro = durationInMicro;
    }

    @Nullable
    public Map<String, Long> getStages() {
        return stages;
    }

    public void setStages(@Nullable Map<String, Long> stages) {
        this.stages = stages;
    }

    /**
     * A model is valid once it has a start time and a positive duration.
     */
    public boolean isValid() {
        // Both fields start at 0, so a model whose start or duration was never set is invalid, and
        // so is a negative value; type and stages are not checked.
        return startTimeStampMicro > 0 && durationInMicro > 0;
    }
}
