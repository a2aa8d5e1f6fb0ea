package com.instabug.apm.webview.webview_trace.model.event;

/**
 * An event in a web view, exposing its timestamp and whether it has completed.
 */
public interface TimedWebViewEvent {
    long getTimestamp();
    boolean isCompleted();
}
