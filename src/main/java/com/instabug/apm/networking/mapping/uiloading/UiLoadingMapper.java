/*
 * Declares the contract for turning a UI loading model into a JSON object, where a null model may
 * yield null.
 */
package com.instabug.apm.networking.mapping.uiloading;

import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.UiLoadingModel;

import org.json.JSONException;
import org.json.JSONObject;

public interface UiLoadingMapper {
    @Nullable
    JSONObject toJson( @Nullable UiLoadingModel uiLoadingModel) throws JSONException;
}
