/*
 * Declares a single-method conversion that maps one string to another.
 */
package com.instabug.apm.webview.webview_trace.util;

public interface StringConverter {
    String invoke(String text);
}
