// Stand-in for the core SDK (com.instabug.library), which can't be had: the SDK's settings as far as this library reads them.
package com.instabug.library.settings;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * The app token is the one set with setAppToken, else the system property "instabug.appToken"
 * (read on each call), else null. The platform is set with setEarlyCurrentPlatform and defaults to
 * {@link #PLATFORM_NATIVE}.
 */
public final class SettingsManager {
    public static final String APP_TOKEN_PROPERTY = "instabug.appToken";
    /** A native Android app; hybrid frameworks report other values. */
    public static final int PLATFORM_NATIVE = 2;

    private static final SettingsManager INSTANCE = new SettingsManager();

    @Nullable
    private volatile String appToken;
    private volatile int platform = PLATFORM_NATIVE;

    private SettingsManager() {
    }

    public static SettingsManager getInstance() {
        return INSTANCE;
    }

    @Nullable
    public String getAppToken() {
        String token = appToken;
        return token != null ? token : System.getProperty(APP_TOKEN_PROPERTY);
    }

    /** null falls back to the system property again. */
    public void setAppToken(@Nullable String appToken) {
        this.appToken = appToken;
    }

    /** The platform the host declared; the context is not needed by the stand-in. */
    public int getEarlyCurrentPlatform(@Nullable Context context) {
        return platform;
    }

    public void setEarlyCurrentPlatform(int platform) {
        this.platform = platform;
    }
}
