// Stand-in for the core SDK (com.instabug.library), which can't be had: a session as the core hands it to features.
package com.instabug.library.model.common

interface Session {
    val id: String

    /** The OS the session ran on; null when the core did not record it. */
    val os: String? get() = null

    /** The user's uuid; null when the core did not record it. */
    val uuid: String? get() = null

    /** The host app's version; null when the core did not record it. */
    val appVersion: String? get() = null

    /** Wall-clock start in microseconds; 0 when the core did not record it. */
    val startTimestampMicros: Long get() = 0L

    /** Monotonic start (System.nanoTime()); 0 when the core did not record it. */
    val startNanoTime: Long get() = 0L
}
