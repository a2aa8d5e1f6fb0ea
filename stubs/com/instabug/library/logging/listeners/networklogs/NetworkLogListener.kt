// Stand-in for the core SDK (com.instabug.library), which can't be had: a user's callback over captured network logs.
package com.instabug.library.logging.listeners.networklogs

fun interface NetworkLogListener {
    /** The snapshot to keep (possibly changed), or null to drop the log. */
    fun onNetworkLogCaptured(snapshot: NetworkLogSnapshot): NetworkLogSnapshot?
}
