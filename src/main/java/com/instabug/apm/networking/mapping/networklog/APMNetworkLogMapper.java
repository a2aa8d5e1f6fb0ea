/*
 * Contract for turning a list of recorded network calls into a JSON array for upload.
 */
package com.instabug.apm.networking.mapping.networklog;

import androidx.annotation.NonNull;

import com.instabug.apm.model.APMNetworkLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public interface APMNetworkLogMapper {

    JSONArray toJsonArray(@NonNull List<APMNetworkLog> networkLogList) throws JSONException;

}
