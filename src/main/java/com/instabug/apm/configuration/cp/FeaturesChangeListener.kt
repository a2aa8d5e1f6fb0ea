/*
 * Single-method callback, writable as a lambda and callable like a function through operator
 * invoke, that receives an APMFeaturesAvailability.
 */
package com.instabug.apm.configuration.cp

fun interface FeaturesChangeListener {
    operator fun invoke(featuresAvailability: APMFeaturesAvailability)
}
