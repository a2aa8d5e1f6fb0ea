// Stand-in for the core SDK (com.instabug.library), which can't be had: one HTTP request for NetworkManager, and its callbacks.
package com.instabug.library.networkv2.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A method ("GET", "POST", ...), a URL (absolute, or a path starting with "/" that NetworkManager
 * puts after its base URL), headers and an optional body (sent as UTF-8).
 */
public class Request {
    /** Exactly one of the two is called per request. */
    public interface Callbacks<S, F> {
        void onSucceeded(S response);

        void onFailed(F error);
    }

    private final String method;
    private final String url;
    private final Map<String, String> headers;
    @Nullable
    private final String body;

    public Request(@NonNull String method, @NonNull String url, @Nullable Map<String, String> headers,
                   @Nullable String body) {
        this.method = method;
        this.url = url;
        this.headers = headers == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        this.body = body;
    }

    @NonNull
    public String getMethod() {
        return method;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @NonNull
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Nullable
    public String getBody() {
        return body;
    }
}
