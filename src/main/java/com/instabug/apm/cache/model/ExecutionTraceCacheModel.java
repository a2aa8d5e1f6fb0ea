package com.instabug.apm.cache.model;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * A custom execution trace as stored in the cache. A trace that has not ended yet keeps a
 * duration of -1.
 */
public class ExecutionTraceCacheModel {

    /**
     * Unlike AppLaunchCacheModel, the id starts at 0, not -1, so a zero id does not show whether
     * the trace was stored.
     */
    private long id;
    /**
     * Not annotated and null until set, although the getter returns a non-null type.
     */
    private String name;
    private long startTime;
    /**
     * Check for -1, not 0, to tell a trace that has not ended; start and duration share the
     * microsecond unit, so the end is their sum.
     */
    private long duration = -1;
    private boolean startedInBackground;
    private boolean endedInBackground;
    @Nullable
    private Map<String, String> attrs;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Start timestamp in microseconds.
     */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Duration in microseconds, or -1 while the trace has not ended.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean startedInBackground() {
        return startedInBackground;
    }

    public void setStartedInBackground(boolean startedInBackground) {
        this.startedInBackground = startedInBackground;
    }

    public boolean endedInBackground() {
        return endedInBackground;
    }

    public void setEndedInBackground(boolean endedInBackground) {
        this.endedInBackground = endedInBackground;
    }

    @Nullable
    public Map<String, String> getAttrs() {
        return attrs;
    }

    public void setAttrs(@Nullable Map<String, String> attrs) {
        this.attrs = attrs;
    }
}
