/*
 * Answers whether a feature is available for the named API.
 */
package com.instabug.apm.configuration

internal interface FeatureAvailabilityChecker {
    fun isAvailable(apiName: String): Boolean
}
