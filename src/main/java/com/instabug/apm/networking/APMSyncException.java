/*
 * Checked exception for failed APM sync requests, whose message always carries a fixed prefix
 * before the caller's detail.
 */
package com.instabug.apm.networking;

public class APMSyncException extends Exception {
    public APMSyncException(String message) {
        super("APM sync request error - " + message);
    }
}
