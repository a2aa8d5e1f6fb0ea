/*
 * Declares enabling, adding and removing web view trace handlers, and stopping.
 */
package com.instabug.apm.webview.webview_trace.manager;

import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler;

public interface TraceManager {

    void setEnabled(boolean enabled);

    void addHandler(WebViewTraceHandler handler);

    void removeHandler(WebViewTraceHandler handler);

    void stop();
}
