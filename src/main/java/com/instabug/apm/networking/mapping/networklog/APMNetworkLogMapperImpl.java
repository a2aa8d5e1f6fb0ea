/*
 * Serializes recorded network calls into a JSON array with short keys, one object per call.
 * toJsonArray builds each object itself and calls private helpers for the nested request,
 * response, error, gRPC and latency-span parts. Each helper returns null when its source fields
 * carry nothing, and the caller then omits that key. Most fields are written only when present or
 * positive, so the shape of each object varies with what was captured. The class holds no state,
 * so calls do not depend on each other.
 */
package com.instabug.apm.networking.mapping.networklog;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.model.APMNetworkLog;
import com.instabug.library.diagnostics.IBGDiagnostics;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APMNetworkLogMapperImpl implements APMNetworkLogMapper {

    /**
     * Strips every square bracket, so "[text/html]" becomes "text/html". replaceAll takes a regex,
     * which is why the opening bracket is escaped.
     */
    private String sanitize(@NonNull String value) {
        return value.replaceAll("\\[", "").replaceAll("]", "");
    }

    @Nullable
    private JSONObject getRequestObject(APMNetworkLog networkLog) throws JSONException {

        // Any one of a positive body size, a content type or a headers string (even an empty one)
        // is enough to emit the rq object; otherwise null is returned and the key is skipped.
        boolean didCollectRequestData = (networkLog.getRequestBodySize() > 0) ||
                (networkLog.getRequestContentType() != null) ||
                (networkLog.getRequestHeaders() != null);

        JSONObject data = null;

        if (didCollectRequestData) {

            data = new JSONObject();

            // payload size
            if (networkLog.getRequestBodySize() > 0) {
                // A size of zero or less is left out, so a request captured with only headers gets
                // an object without ps.
                data.put("ps", networkLog.getRequestBodySize());
            }

            // headers object
            String headers = networkLog.getRequestHeaders();
            if (headers != null) {
                data.put("h", sanitize(headers));
            }

            // content type
            String contentType = networkLog.getRequestContentType();
            if (contentType != null) {
                data.put("ct", sanitize(contentType));
            }

        }

        return data;
    }

    @Nullable
    private JSONObject getResponseObject(APMNetworkLog networkLog) throws JSONException {
        // Applies the same rule as the request side to the response fields, with the same bracket
        // stripping on headers and content type.
        boolean didCollectResponseData = (networkLog.getResponseBodySize() > 0) ||
                (networkLog.getResponseContentType() != null) ||
                (networkLog.getResponseHeaders() != null);

        JSONObject data = null;

        if (didCollectResponseData) {

            data = new JSONObject();

            // payload size
            if (networkLog.getResponseBodySize() > 0) {
                data.put("ps", networkLog.getResponseBodySize());
            }

            // headers object
            String headers = networkLog.getResponseHeaders();
            if (headers != null) {
                data.put("h", sanitize(headers));
            }

            // content type
            String contentType = networkLog.getResponseContentType();
            if (contentType != null) {
                data.put("ct", sanitize(contentType));
            }
        }
        return data;
    }

    @Nullable
    private JSONObject getErrorObject(APMNetworkLog networkLog) throws JSONException {
        String errorMessage = networkLog.getErrorMessage();
        int clientErrorCode = networkLog.getClientErrorCode();

        JSONObject data = null;

        // A message of any value, or a client error code above zero, produces the cse object. Each
        // part is written only when it passes its own test, so a code of 0 with a message gives
        // only e.
        if ((errorMessage != null) || (clientErrorCode > 0)) {
            data = new JSONObject();

            if (errorMessage != null) {
                data.put("e", errorMessage);
            }

            if (clientErrorCode > 0) {
                data.put("c", clientErrorCode);
            }
        }

        return data;
    }

    @Nullable
    private JSONObject getGrpcObject(APMNetworkLog networkLog) throws JSONException {
        String methodName = networkLog.getGrpcMethodName();
        // A non-null gRPC method name both creates the grpc object and marks the call as gRPC for
        // the status-code rule further down.
        if (methodName != null) {
            JSONObject grpcObject = new JSONObject();

            grpcObject.put("m", methodName);

            return grpcObject;
        }

        return null;
    }

    @Nullable
    private JSONArray getLatencySpansObject(APMNetworkLog networkLog) {
        String jsonString = networkLog.getLatencySpansJsonString();
        // A malformed span string is reported as a non-fatal diagnostic and yields null, so the
        // stgs key is omitted instead of failing the whole batch.
        if (jsonString != null) {
            try {
                return new JSONArray(jsonString);
            } catch (JSONException e) {
                IBGDiagnostics.reportNonFatal(e, "Exception while parsing NetworkLogs latency spans");
            }
        }

        return null;
    }

    @Override
    public JSONArray toJsonArray(@NonNull List<APMNetworkLog> networkLogList) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (APMNetworkLog networkLog : networkLogList) {
            JSONObject targetObject = new JSONObject();

            // network method name
            String method = networkLog.getMethod();
            if (method != null) {
                // Locale.ROOT keeps the lowercasing independent of the device locale, so "GET"
                // always becomes "get".
                targetObject.put("m", method.toLowerCase(Locale.ROOT));
            }

            // network url
            String url = networkLog.getUrl();
            if (url != null) {
                targetObject.put("u", url);
            }

            // network radio
            if (!TextUtils.isEmpty(networkLog.getRadio())) {
                targetObject.put("ra", networkLog.getRadio());
            }

            // network carrier
            if (!TextUtils.isEmpty(networkLog.getCarrier())) {
                targetObject.put("ca", networkLog.getCarrier());
            }

            boolean isGrpc;
            // response code
            int responseCode = networkLog.getResponseCode();

            // gRPC object
            JSONObject grpcObject = getGrpcObject(networkLog);
            if (grpcObject != null) {
                isGrpc = true;
            } else {
                isGrpc = false;
            }

            if (grpcObject != null)
                targetObject.put("grpc", grpcObject);


            // error object
            // When an error object exists the status code is not written, so "cse" and "sc" never
            // both appear.
            JSONObject errorObject = getErrorObject(networkLog);
            // Without an error, negative codes are never sent and zero is sent only for gRPC. Code
            // 0 writes sc 0 on a gRPC call and nothing on any other call, while 200 is written
            // either way.
            if (errorObject != null) {
                targetObject.put("cse", errorObject);
            } else {
                // report response code as normal
                if (responseCode >= 0 && (isGrpc || responseCode > 0))
                    targetObject.put("sc", responseCode);
            }

            // rq and rs each appear only when their helper found something to report.
            JSONObject requestObject = getRequestObject(networkLog);
            if (requestObject != null) {
                targetObject.put("rq", requestObject);
            }

            JSONObject responseObject = getResponseObject(networkLog);
            if (responseObject != null) {
                targetObject.put("rs", responseObject);
            }

            // total duration
            if (networkLog.getTotalDuration() > 0) {
                targetObject.put("rt", networkLog.getTotalDuration());
            }

            // bg and um are the only keys written for every call, whatever else was captured.
            targetObject.put("bg", networkLog.getExecutedInBackground());

            // start time
            if (networkLog.getStartTime() != null) {
                targetObject.put("st", networkLog.getStartTime());
            }

            if (networkLog.getAttributes() != null) {
                // The attribute map becomes a nested JSON object under att.
                targetObject.put("att", new JSONObject(networkLog.getAttributes()));
            }

            String graphQlQueryName = networkLog.getGraphQlQueryName();
            if (graphQlQueryName != null) {
                // The GraphQL query name and the server-side error message are each wrapped in
                // their own one-key object rather than written flat.
                JSONObject gqlObj = new JSONObject();
                gqlObj.put("qn", graphQlQueryName);
                targetObject.put("gql", gqlObj);
            }

            String serverSideErrorMessage = networkLog.getServerSideErrorMessage();
            if (serverSideErrorMessage != null) {
                JSONObject sseObj = new JSONObject();
                sseObj.put("e", serverSideErrorMessage);
                targetObject.put("sse", sseObj);
            }

            targetObject.put("um", networkLog.isModified());

            jsonArray.put(targetObject);

            JSONArray latencySpans = getLatencySpansObject(networkLog);
            if (latencySpans != null) {
                targetObject.put("stgs", latencySpans);
            }

            // Each trace field below is written only when its getter returns non-null, so a
            // present value is sent even if it is empty or zero.
            if (networkLog.getExternalTraceId() != null) {
                targetObject.put("eti", networkLog.getExternalTraceId());
            }

            if (networkLog.getExternalTraceStartTimestampMillis() != null) {
                targetObject.put("etst", networkLog.getExternalTraceStartTimestampMillis());
            }

            // w3cTraceIdCapturedFromHeader
            if (networkLog.isW3CTraceIdCaptured() != null) {
                targetObject.put("w3cc", networkLog.isW3CTraceIdCaptured());
            }

            // w3cGeneratedPid
            if (networkLog.getGeneratedW3CPid() != null) {
                targetObject.put("pid", networkLog.getGeneratedW3CPid());
            }

            // w3cGeneratedTimestampSeconds
            if (networkLog.getGeneratedW3CTimestampSeconds() != null) {
                targetObject.put("etst", networkLog.getGeneratedW3CTimestampSeconds());
            }

            // w3cGeneratedTraceId
            if (networkLog.getSyncableGeneratedW3CTraceId() != null) {
                targetObject.put("wgeti", networkLog.getSyncableGeneratedW3CTraceId());
            }

            // w3cCapturedTraceId
            if (networkLog.getSyncableCapturedW3CTraceId() != null) {
                targetObject.put("wceti", networkLog.getSyncableCapturedW3CTraceId());
            }
        }

        return jsonArray;
    }
}
