package com.instabug.apm.networking.mapping.applaunch;

import com.instabug.apm.cache.model.AppLaunchCacheModel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Contract for turning cached app launch records into the JSON array sent with a session.
 */
public interface AppLaunchMapper {

    /**
     * Converts the provided AppLaunchCacheModel list to a JSONArray.
     *
     * @param appLaunches List of AppLaunchCache objects to be converted.
     */
    JSONArray toJsonArray(List<AppLaunchCacheModel> appLaunches) throws JSONException;
}
