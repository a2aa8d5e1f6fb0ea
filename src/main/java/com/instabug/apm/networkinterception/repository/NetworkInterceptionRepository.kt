package com.instabug.apm.networkinterception.repository

import com.instabug.apm.sanitization.AsyncSanitizer
import com.instabug.library.logging.listeners.networklogs.NetworkLogListener
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot

/**
 * Network Interception Repository
 *
 * This interface provides a contract for accessing and modifying
 * the network log listener and the async sanitizer used for network interception.
 */
internal interface NetworkInterceptionRepository {
    /**
     * A listener and an async sanitizer are alternatives. See the implementation getter, which
     * hides the listener while an async sanitizer is set.
     */
    var networkLogListener: NetworkLogListener?
    var asyncSanitizer: AsyncSanitizer<NetworkLogSnapshot>?
}
