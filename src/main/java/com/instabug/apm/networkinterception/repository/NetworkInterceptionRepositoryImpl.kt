package com.instabug.apm.networkinterception.repository

import com.instabug.apm.sanitization.AsyncSanitizer
import com.instabug.library.logging.listeners.networklogs.NetworkLogListener
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot

/**
 * Thread-safe implementation of [NetworkInterceptionRepository]
 *
 * Both values are stored in @Volatile fields so they are visible across threads.
 */
internal class NetworkInterceptionRepositoryImpl : NetworkInterceptionRepository {

    /**
     * The synchronous listener is only returned while no [asyncSanitizer] is set.
     */
    @Volatile
    override var networkLogListener: NetworkLogListener? = null
        get() = if (asyncSanitizer == null) field else null

    /**
     * Setting this makes networkLogListener read as null, so user-defined sync sanitization turns
     * off without clearing the stored listener.
     */
    @Volatile
    override var asyncSanitizer: AsyncSanitizer<NetworkLogSnapshot>? = null

}
