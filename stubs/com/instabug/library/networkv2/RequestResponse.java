// Stand-in for the core SDK (com.instabug.library), which can't be had: the reply to a request.
package com.instabug.library.networkv2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RequestResponse {
    private final int responseCode;
    @Nullable
    private final String responseBody;
    private final Map<String, List<String>> headers;

    public RequestResponse(int responseCode, @Nullable String responseBody, @Nullable Map<String, List<String>> headers) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
        this.headers = headers == null ? Collections.<String, List<String>>emptyMap() : headers;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Nullable
    public String getResponseBody() {
        return responseBody;
    }

    @NonNull
    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
