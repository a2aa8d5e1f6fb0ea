package com.instabug.apm.networkinterception;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.di.InterceptorsServiceLocator;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.model.EventTimeMetricCapture;
import com.instabug.apm.networkinterception.utils.APMCountableInputStream;
import com.instabug.apm.networkinterception.utils.TraceHeaderInjector;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records one request made through an intercepted {@link HttpURLConnection} into an
 * {@link APMNetworkLogWrapper}, shared by {@link HttpUrlConnectionInterceptor} and
 * {@link HttpsUrlConnectionInterceptor}. The request starts with the first call that connects;
 * the log is stored once, when the response body has been read to its end, when the request
 * fails, or when the connection is disconnected, whichever comes first.
 */
class UrlConnectionNetworkLogRecorder {

    @NonNull
    private final HttpURLConnection connection;
    @NonNull
    private final APMNetworkLogWrapper networkLog;
    @Nullable
    private EventTimeMetricCapture startCapture;
    private boolean started = false;
    private boolean responseRecorded = false;
    private boolean finished = false;
    private long requestBodyBytes = 0;
    /**
     * -1 means the body was not read to its end; finish then falls back to the Content-Length.
     */
    private long responseBodyBytes = -1;

    UrlConnectionNetworkLogRecorder(@NonNull HttpURLConnection connection) {
        this.connection = connection;
        // The URL is taken here, once; a URL the connection reports later is not recorded.
        this.networkLog = new APMNetworkLogWrapper(ServiceLocator.getExternalNetworkTraceFactory());
        this.networkLog.setUrl(connection.getURL().toString());
    }

    /**
     * Called before every call that may open the connection: the first one takes the start time,
     * injects the trace header and keeps the request headers, which can only be read before the
     * connection opens.
     */
    synchronized void onRequestStarting() {
        // Synchronized, so calls from several threads still start the log only once.
        if (started) return;
        started = true;
        startCapture = new EventTimeMetricCapture();
        networkLog.setStartTime(startCapture.getTimeStampMicro());
        // Injected before the request headers are read, so the trace header is among the recorded
        // headers, and before the connection opens, when headers can still be added.
        TraceHeaderInjector.injectTraceHeader(connection, networkLog);
        try {
            networkLog.setRequestHeaders(toJson(connection.getRequestProperties()));
            networkLog.setRequestContentType(connection.getRequestProperty("Content-Type"));
        } catch (IllegalStateException e) {
            // already connected: the request headers can no longer be read
        }
    }

    /**
     * The calls that open the connection: each makes the request through the wrapped connection
     * and records its start, response or failure.
     */
    void connect() throws IOException {
        onRequestStarting();
        try {
            connection.connect();
        } catch (IOException e) {
            onFailure(e);
            throw e;
        }
    }

    @Nullable
    InputStream getInputStream() throws IOException {
        onRequestStarting();
        InputStream stream;
        try {
            stream = connection.getInputStream();
        } catch (IOException e) {
            // Not onFailure: an HTTP error status also makes getInputStream throw, even though a
            // response arrived.
            onInputStreamFailure(e);
            throw e;
        }
        // The response is recorded before the body is handed out, because reading the body to its
        // end finishes the log.
        onResponse();
        return wrapResponseStream(stream);
    }

    @Nullable
    OutputStream getOutputStream() throws IOException {
        onRequestStarting();
        try {
            return wrapRequestStream(connection.getOutputStream());
        } catch (IOException e) {
            onFailure(e);
            throw e;
        }
    }

    int getResponseCode() throws IOException {
        onRequestStarting();
        int responseCode;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            onFailure(e);
            throw e;
        }
        onResponse();
        return responseCode;
    }

    /**
     * Keeps the status and response headers once a response has arrived.
     */
    synchronized void onResponse() {
        // Nothing is added after finish, because by then the log has been handed to insert.
        if (responseRecorded || finished) return;
        try {
            networkLog.setResponseCode(connection.getResponseCode());
            networkLog.setResponseContentType(connection.getContentType());
            networkLog.setResponseHeaders(toJson(connection.getHeaderFields()));
            responseRecorded = true;
        } catch (IOException e) {
            // no response: left to the failure that the caller reports
        }
    }

    /**
     * getInputStream failed: an HTTP error status still has a response, anything else is a failed
     * request.
     */
    private synchronized void onInputStreamFailure(@NonNull IOException exception) {
        int responseCode;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            responseCode = -1;
        }
        // E.g. a 404 has its response recorded and is stored without an error. With no status
        // (-1), the log is stored with the exception.
        if (responseCode > 0) {
            onResponse();
            finish(null);
        } else {
            finish(exception);
        }
    }

    @Nullable
    InputStream wrapResponseStream(@Nullable InputStream stream) {
        if (stream == null) return null;
        return new APMCountableInputStream(stream, new APMCountableInputStream.Callback() {
            @Override
            public void onReadCompleted(long contentLength) {
                onResponseBodyRead(contentLength);
            }
        });
    }

    @Nullable
    private OutputStream wrapRequestStream(@Nullable OutputStream stream) {
        if (stream == null) return null;
        return new FilterOutputStream(stream) {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
                // Counted only after the write returns, so the bytes of a write that throws are
                // not counted.
                addRequestBodyBytes(1);
            }

            @Override
            public void write(@NonNull byte[] b, int off, int len) throws IOException {
                // Overridden so the whole range reaches the stream in one call; the inherited
                // version writes byte by byte through write(int).
                out.write(b, off, len);
                addRequestBodyBytes(len);
            }
        };
    }

    private synchronized void addRequestBodyBytes(long count) {
        requestBodyBytes += count;
    }

    private synchronized void onResponseBodyRead(long contentLength) {
        // The counting stream reports this once the body has been read to its end.
        responseBodyBytes = contentLength;
        finish(null);
    }

    synchronized void onFailure(@NonNull Exception exception) {
        finish(exception);
    }

    synchronized void onDisconnect() {
        finish(null);
    }

    private synchronized void finish(@Nullable Exception exception) {
        // Stores at most once. A recorder that never started has no start time to measure from, so
        // it stores nothing.
        if (finished || !started || startCapture == null) return;
        finished = true;
        networkLog.setTotalDuration(new EventTimeMetricCapture().getDurationMicroStartingFrom(startCapture));
        // Read at finish rather than at start, so a method set after the first call is still
        // recorded.
        networkLog.setMethod(connection.getRequestMethod());
        networkLog.setRequestBodySize(requestBodyBytes);
        if (responseBodyBytes >= 0) {
            networkLog.setResponseBodySize(responseBodyBytes);
        } else if (responseRecorded) {
            // Body not read to its end: fall back to the Content-Length, where -1 (unknown)
            // becomes 0.
            networkLog.setResponseBodySize(Math.max(connection.getContentLengthLong(), 0));
        }
        networkLog.insert(exception, InterceptorsServiceLocator.getHttpUrlConnectionSanitizer());
    }

    /**
     * Headers as a JSON object of value lists; the status line (null key) is left out.
     */
    @Nullable
    private static String toJson(@Nullable Map<String, List<String>> headers) {
        if (headers == null) return null;
        JSONObject json = new JSONObject();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() == null) continue;
            try {
                json.put(header.getKey(), new JSONArray(header.getValue()));
            } catch (Exception e) {
                // a header that can't be written is left out
            }
        }
        return json.toString();
    }
}
