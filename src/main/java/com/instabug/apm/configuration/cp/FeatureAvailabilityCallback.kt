package com.instabug.apm.configuration.cp

/**
 * Receives the result on the background executor thread, not the caller's.
 */
fun interface FeatureAvailabilityCallback {
    /**
     * Invoked with the availability result.
     * @param isFeatureAvailable true if feature is available, false otherwise
     */
    operator fun invoke(isFeatureAvailable: Boolean)
}
