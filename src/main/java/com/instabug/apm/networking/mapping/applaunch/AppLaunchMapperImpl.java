/*
 * Turns cached app launch records into JSON for upload. toJsonArray walks the list in order and
 * hands each record to toJson, which writes fixed short keys plus an optional stage map.
 */
package com.instabug.apm.networking.mapping.applaunch;

import android.annotation.SuppressLint;

import com.instabug.apm.cache.model.AppLaunchCacheModel;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ERADICATE_PARAMETER_NOT_NULLABLE")
public class AppLaunchMapperImpl implements AppLaunchMapper {

    @Override
    public JSONArray toJsonArray(List<AppLaunchCacheModel> appLaunches) throws JSONException {
        JSONArray appLaunchJsonArray = new JSONArray();
        // Produces one object per launch, in list order; an empty list yields an empty array, and
        // a null list throws NullPointerException from the loop.
        for (AppLaunchCacheModel appLaunch : appLaunches) {
            appLaunchJsonArray.put(toJson(appLaunch));
        }
        return appLaunchJsonArray;
    }

    public JSONObject toJson(AppLaunchCacheModel appLaunchCacheModel) throws JSONException {
        JSONObject targetObject = new JSONObject();
        targetObject.put("t", appLaunchCacheModel.getType());
        targetObject.put("st", appLaunchCacheModel.getStartTime());
        targetObject.put("dmus", appLaunchCacheModel.getDuration());
        targetObject.put("sn", appLaunchCacheModel.getScreenName());

        Map<String, String> stages = appLaunchCacheModel.getStages();
        // The stgs key is written only when the stage map is non-null and has at least one entry.
        if (stages != null && stages.size() > 0) {
            JSONObject stgs = new JSONObject();
            for (Map.Entry<String, String> entry : stages.entrySet()) {
                String stageValue = entry.getValue();
                String stageKey = entry.getKey();
                try {
                    // Numeric stage values are sent as JSON numbers and all others as the original
                    // string: "1500" becomes the number 1500, while "abc" fails parsing and stays
                    // "abc".
                    long timeForStage = Long.parseLong(stageValue);
                    stgs.put(stageKey, timeForStage);
                } catch (NumberFormatException exception) {
                    stgs.put(stageKey, stageValue);
                }
            }
            targetObject.put("stgs", stgs);
        }
        return targetObject;
    }
}
