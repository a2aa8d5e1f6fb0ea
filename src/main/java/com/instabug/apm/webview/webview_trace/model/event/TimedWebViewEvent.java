package com.instabug.apm.webview.webview_trace.model.event;

/**
 * An event in a web view, exposing its trace id and whether it has completed.
 */
public interface TimedWebViewEvent {
    /**
     * Every copy keeps the same trace id as its source event.
     */
    long getTraceId();
    boolean isCompleted();
}
