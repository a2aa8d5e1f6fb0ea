/*
 * Keeps two separate running totals of frame drop durations, one for large drops and one for small
 * drops, each starting at zero and changed only by adding the amounts passed in.
 */
package com.instabug.apm.cache.model;

/**
 * Accumulates the large and small frame drop durations of a UI hang
 */
public class UiHangModel {

    private long largeDropsDuration;
    private long smallDropsDuration;

    public UiHangModel() {
        largeDropsDuration = 0L;
        smallDropsDuration = 0L;
    }

    public void incrementLargeDropsDuration(long duration) {
        largeDropsDuration += duration;
    }

    public void incrementSmallDropsDuration(Long duration) {
        // The boxed Long is unboxed here, so passing null throws a NullPointerException.
        smallDropsDuration += duration;
    }

    public long getLargeDropsDuration() {
        return largeDropsDuration;
    }

    public long getSmallDropsDuration(){
        return smallDropsDuration;
    }
}
