package com.instabug.apm.cache.handler.applaunch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.AppLaunchCacheModel;

import java.util.List;

/**
 * An interface to handle the app launches persistence cache
 */
public interface AppLaunchCacheHandler {

    /**
     * inserts the app launch provided and returns the id of it
     *
     * @param appLaunchCacheModel app launch cache model to be inserted
     * @return saved id of the inserted app launch
     */
    long insertAppLaunch(String sessionId, AppLaunchCacheModel appLaunchCacheModel);

    /**
     * Removes app launches associated with a given session ID.
     *
     * @param sessionId The ID of the session to remove app launches for.
     */
    void removeAppLaunches(@NonNull String sessionId);

    /**
     * Removes all app launches.
     */
    void removeAll();

    /**
     * Retrieves the list of app launches for a given session ID.
     *
     * @param sessionId The ID of the session to get app launches for.
     * @return The list of app launch cache models.
     */
    @Nullable
    List<AppLaunchCacheModel> getAppLaunchesForSession(String sessionId);

    /**
     * Trims the app launches of one type in the table to the provided limit.
     *
     * @param limit The maximum number of app launches of the type to keep in the table.
     * @param type  The launch type to trim (callers pass the launch type).
     */
    void trimAppLaunchesToLimit(long limit, String type);

    /**
     * Trims the number of app launches to the specified limit for a given session ID.
     *
     * @param sessionId                The session ID for which the app launches are to be trimmed.
     * @param limit                    The maximum number of app launches to keep.
     * @param type                     The launch type to trim (callers pass the launch type).
     * @return the number of app launches removed
     */
    int trimAppLaunchesToLimit(String sessionId, long limit, String type);

    /**
     * updates the app launch provided
     *
     * @param appLaunchCacheModel app launch cache model to be updated
     */
    void updateAppLaunch(AppLaunchCacheModel appLaunchCacheModel);

}
