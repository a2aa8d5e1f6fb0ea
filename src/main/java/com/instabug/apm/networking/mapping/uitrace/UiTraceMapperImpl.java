/*
 * Serializes cached UI traces into JSON, one object per trace, kept in list order. Each trace
 * becomes an object with short keys for its name, duration, timing, refresh rate and device state,
 * and optional fields that are null or -1 are left out. Loading data goes to the injected UI
 * loading mapper and web view traces to the web view mapper. Their results are nested under "sl"
 * and "wv" only when non-null.
 */
package com.instabug.apm.networking.mapping.uitrace;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.UiLoadingModel;
import com.instabug.apm.cache.model.UiTraceCacheModel;
import com.instabug.apm.networking.mapping.uiloading.UiLoadingMapper;
import com.instabug.apm.webview.webview_trace.WebViewCacheModelToJsonMapper;
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ERADICATE_PARAMETER_NOT_NULLABLE")
public class UiTraceMapperImpl implements UiTraceMapper {

    @NonNull
    private final UiLoadingMapper uiLoadingMapper;
    @NonNull
    private final WebViewCacheModelToJsonMapper webViewMapper;

    public UiTraceMapperImpl(@NonNull UiLoadingMapper uiLoadingMapper , @NonNull WebViewCacheModelToJsonMapper webViewMapper) {
        this.uiLoadingMapper = uiLoadingMapper;
        this.webViewMapper = webViewMapper;
    }

    /**
     * Convert a list of traces to JsonArray
     */
    @Override
    public JSONArray toJsonArray(List<UiTraceCacheModel> traces) throws JSONException {
        JSONArray array = new JSONArray();
        // A null list throws a NullPointerException from the for-each loop, and an empty list
        // yields an empty array.
        for (UiTraceCacheModel trace : traces) {
            array.put(toJson(trace));
        }
        return array;
    }

    /**
     * Convert single trace to Json
     */

    public JSONObject toJson(UiTraceCacheModel trace) throws JSONException {

        JSONObject json = new JSONObject();
        json.put("n", trace.getName());
        json.put("dmus", trace.getDuration());
        long largeDrop = trace.getLargeDropsDuration();
        long smallDrop = trace.getSmallDropsDuration();

        // The frame-drop durations are written only as a pair: if either one is -1, neither key
        // appears. For example, large 40 with small -1 writes nothing.
        if (largeDrop != -1 && smallDrop != -1) {
            json.put("ldd", largeDrop);
            json.put("sdd", smallDrop);
        }
        json.put("ud", trace.isUserDefined());
        json.put("st", trace.getStartTimestamp());
        json.put("rr", trace.getRefreshRate());
        //-1 for optional value when not set
        if (trace.getBatteryLevel() != -1)
            json.put("bl", trace.getBatteryLevel());
        if (trace.getContainerName() != null)
            json.put("cn", trace.getContainerName());
        if (trace.getScreenTitle() != null)
            json.put("snt", trace.getScreenTitle());
        if (trace.getOrientation() != null)
            json.put("o", trace.getOrientation());

        if (trace.getModuleName() != null)
            json.put("mn", trace.getModuleName());
        if (trace.getPowerSaveMode() != null)
            json.put("pws", trace.getPowerSaveMode());

        UiLoadingModel uiLoadingModelTrace = trace.getUiLoadingModel();

        // The result goes under "sl" only if the model exists and the mapper returns non-null. A
        // JSONException from the mapper propagates out of this method and out of toJsonArray.
        if (uiLoadingModelTrace != null && uiLoadingMapper != null) {
            JSONObject slowTraceDataJson = uiLoadingMapper.toJson(uiLoadingModelTrace);
            if (slowTraceDataJson != null) {
                json.put("sl", slowTraceDataJson);
            }
        }
        putWebViewTraces(json, trace.getWebViewTraces());
        return json;
    }

    private void putWebViewTraces(@NonNull JSONObject json, @Nullable List<WebViewCacheModel> webViewTraces) throws JSONException {
        // The web view list may be null, and whatever the mapper returns for it is added under
        // "wv" unless that result is null.
        JSONArray array = webViewMapper.map(webViewTraces);
        if (array != null) {
            json.put("wv", array);
        }
    }

}
