/*
 * Declares storage for cached app launches keyed by session id: insert returning an id, lookup,
 * update, and removal per session or in full.
 */
package com.instabug.apm.handler.applaunch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.AppLaunchCacheModel;

import java.util.List;

public interface AppLaunchesHandler {
    long insertAppLaunch(String sessionId, AppLaunchCacheModel appLaunch);

    /**
     * The trim flag decides whether stored launch counts are reset along with the session's
     * launches.
     */
    void removeAppLaunches(@NonNull String sessionId, boolean trim);

    void removeAll();

    @Nullable
    List<AppLaunchCacheModel> getAppLaunchesForSession(String sessionId);

    void updateAppLaunch(AppLaunchCacheModel appLaunch);
}
