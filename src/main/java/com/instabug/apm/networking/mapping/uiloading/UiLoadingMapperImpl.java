/*
 * Serializes one UI loading model into a JSON object with short keys. Duration and start time are
 * always written, and the type only when it is present. When stages exist, they go into an object
 * that maps each stage name to a one-element array holding its value.
 */
package com.instabug.apm.networking.mapping.uiloading;

import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.UiLoadingModel;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UiLoadingMapperImpl implements UiLoadingMapper {


    @Nullable
    @Override
    public JSONObject toJson(@Nullable UiLoadingModel uiLoadingModel) throws JSONException {
        // A null model yields null rather than an empty object, which lets the trace mapper leave
        // out its "sl" key.
        if (uiLoadingModel == null) return null;

        String loadingType = uiLoadingModel.getType();
        Map<String, Long> stages = uiLoadingModel.getStages();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("dmus", uiLoadingModel.getDurationInMicro());
        jsonObject.put("st", uiLoadingModel.getStartTimeStampMicro());

        if (loadingType != null) {
            jsonObject.put("t", loadingType);
        }


        if (stages != null) {
            JSONObject stagesJsonObject = new JSONObject();
            for (Map.Entry<String, Long> element : stages.entrySet()) {

                // Each stage value is wrapped in a single-element array, so stage "a" with value
                // 120 becomes "a": [120].
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(element.getValue());

                stagesJsonObject.put(element.getKey(), jsonArray);
            }

            jsonObject.put("stgs", stagesJsonObject);
        }
        return jsonObject;

    }

}
