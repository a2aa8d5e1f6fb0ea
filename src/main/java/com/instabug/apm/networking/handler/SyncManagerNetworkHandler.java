/*
 * Contract for uploading cached sessions, where implementations report the outcome asynchronously
 * rather than by return value.
 */
package com.instabug.apm.networking.handler;

import androidx.annotation.NonNull;

import com.instabug.apm.cache.model.SessionCacheModel;
import com.instabug.library.networkv2.RequestResponse;
import com.instabug.library.networkv2.request.Request;

import java.util.List;

public interface SyncManagerNetworkHandler {

    /**
     * The callback is typed to deliver a RequestResponse or a Throwable.
     */
    void syncSessions(@NonNull List<SessionCacheModel> sessions, Request.Callbacks<RequestResponse, Throwable> callback);
}
