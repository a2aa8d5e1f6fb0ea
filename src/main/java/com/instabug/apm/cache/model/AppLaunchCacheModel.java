package com.instabug.apm.cache.model;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * One app launch as stored in the cache: its type ("cold", "warm" or "hot"), the screen it
 * launched into, its start timestamp and duration in microseconds, and its stage timings keyed by
 * short stage names.
 */
public class AppLaunchCacheModel {

    /**
     * -1 is the not-stored marker; the getter hands it back unchanged, so callers must check for
     * it before using the id as a row key.
     */
    private long id = -1;
    @Nullable
    private String type;
    @Nullable
    private String screenName;
    /**
     * startTime and duration share the microsecond unit, so the end is their sum, e.g. 1000000 +
     * 250000 gives 1250000.
     */
    private long startTime;
    private long duration;
    @Nullable
    private Map<String, String> stages;

    /**
     * The row id, or -1 while the launch is not stored.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Nullable
    public String getType() {
        return type;
    }

    public void setType(@Nullable String type) {
        this.type = type;
    }

    @Nullable
    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(@Nullable String screenName) {
        this.screenName = screenName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Nullable
    public Map<String, String> getStages() {
        return stages;
    }

    /**
     * Stage values are held as strings here, unlike the Long stages of UiLoadingModel.
     */
    public void setStages(@Nullable Map<String, String> stages) {
        this.stages = stages;
    }
}
