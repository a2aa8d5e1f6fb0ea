/*
 * Declares a registry of network trace listeners: add and remove take non-null listeners, and
 * getAll may return null instead of a list.
 */
package com.instabug.apm.handler.attributes;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.attributes.listeners.OnNetworkTraceListener;

import java.util.List;

public interface NetworkTraceAttributesHandler {

    void add(@NonNull OnNetworkTraceListener onNetworkTrace);

    void remove(@NonNull OnNetworkTraceListener onNetworkTrace);

    @Nullable List<OnNetworkTraceListener> getAll();
}
