package com.instabug.apm.webview.webview_trace.model;

/**
 * Consists of a set of web vitals that represent aspects of user experience for web sites
 */
public abstract class WebVitals {

    /**
     * names of the web vitals metrics
     */
    private static final String[] metricNames = new String[]{
            "lcp_mus",
            "cls",
            "fid_mus"
    };

    /**
     * Returns the same array on every call rather than a copy, in the order lcp_mus, cls, fid_mus.
     */
    public static final String[] getMetricNames() {
        return metricNames;
    }
}
