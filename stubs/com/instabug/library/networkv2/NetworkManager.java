// Stand-in for the core SDK (com.instabug.library), which can't be had: sends requests over HttpURLConnection.
package com.instabug.library.networkv2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.library.networkv2.request.Constants;
import com.instabug.library.networkv2.request.Request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Base URL: the one given to {@link #setBaseUrl}, else the system property
 * {@value #BASE_URL_PROPERTY}, read at send time. A request URL that is a path ("/apm/v1/...") goes
 * after the base; one that starts with {@link Constants#APM_BASE_URL} (the base as it was when
 * Constants loaded) is moved onto the current base; any other absolute URL is used as it is.
 *
 * Replies: 2xx -> onSucceeded(RequestResponse). 429 -> onFailed(RateLimitedException) whose
 * period is the "Retry-After" header (delta-seconds) rounded up to whole minutes, or 0 when the
 * header is missing or not a number. Any other status -> onFailed(IOException with status and
 * body). Connection errors -> onFailed(the exception).
 */
public class NetworkManager {
    public static final String BASE_URL_PROPERTY = "instabug.apm.baseUrl";
    public static final String RETRY_AFTER_HEADER = "Retry-After";
    private static final int TIMEOUT_MILLIS = 15_000;

    @Nullable
    private static volatile String baseUrlOverride;

    public NetworkManager() {
    }

    /** Null falls back to the system property. A trailing "/" is dropped. */
    public static void setBaseUrl(@Nullable String baseUrl) {
        baseUrlOverride = baseUrl;
    }

    /** The base URL in force now, without a trailing "/", or null when none is set. */
    @Nullable
    public static String getBaseUrl() {
        String base = baseUrlOverride;
        if (base == null) base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.trim().isEmpty()) return null;
        base = base.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    /**
     * Sends the request on the calling thread (callers pick their own thread) and reports the
     * outcome to the callbacks before returning.
     */
    public void doRequest(@NonNull Request request, @NonNull Request.Callbacks<RequestResponse, Throwable> callbacks) {
        RequestResponse response;
        try {
            response = send(request);
        } catch (Exception e) {
            callbacks.onFailed(e);
            return;
        }
        int code = response.getResponseCode();
        if (code >= 200 && code < 300) {
            callbacks.onSucceeded(response);
        } else if (code == 429) {
            callbacks.onFailed(new RateLimitedException(periodMinutes(response)));
        } else {
            callbacks.onFailed(new IOException("Request to " + request.getUrl() + " failed with status "
                    + code + ": " + response.getResponseBody()));
        }
    }

    @NonNull
    static String resolveUrl(@NonNull String url) {
        String initialBase = Constants.APM_BASE_URL;
        if (!initialBase.isEmpty() && url.startsWith(initialBase)) {
            url = url.substring(initialBase.length());
        }
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        String base = getBaseUrl();
        if (base == null) {
            throw new IllegalStateException("No base URL: call NetworkManager.setBaseUrl or set the system property "
                    + BASE_URL_PROPERTY);
        }
        return base + (url.startsWith("/") ? url : "/" + url);
    }

    private RequestResponse send(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resolveUrl(request.getUrl())).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(request.getMethod());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            String body = request.getBody();
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new RequestResponse(code, readAll(stream), connection.getHeaderFields());
        } finally {
            connection.disconnect();
        }
    }

    private static int periodMinutes(RequestResponse response) {
        for (Map.Entry<String, java.util.List<String>> header : response.getHeaders().entrySet()) {
            if (header.getKey() != null && header.getKey().equalsIgnoreCase(RETRY_AFTER_HEADER)
                    && header.getValue() != null && !header.getValue().isEmpty()) {
                try {
                    long seconds = Long.parseLong(header.getValue().get(0).trim());
                    if (seconds <= 0) return 0;
                    return (int) Math.min(Integer.MAX_VALUE, (seconds + 59) / 60);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    @Nullable
    private static String readAll(@Nullable InputStream stream) throws IOException {
        if (stream == null) return null;
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
