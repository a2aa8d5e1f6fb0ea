// Stand-in for the core SDK (com.instabug.library), which can't be had: network constants.
package com.instabug.library.networkv2.request;

import com.instabug.library.networkv2.NetworkManager;

public final class Constants {
    private Constants() {
    }

    /**
     * The APM backend's base (scheme, host, optional port; no trailing slash) as set when this
     * class loaded (NetworkManager.getBaseUrl()), or "" when none was set, which makes URLs built on
     * it plain paths. Not a compile-time constant, so it is not copied into callers. NetworkManager
     * re-bases URLs that start with it onto the base URL current at send time.
     */
    public static final String APM_BASE_URL = initialBaseUrl();

    private static String initialBaseUrl() {
        String base = NetworkManager.getBaseUrl();
        return base == null ? "" : base;
    }
}
