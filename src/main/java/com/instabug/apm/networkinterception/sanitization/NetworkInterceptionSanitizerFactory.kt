/*
 * Assembles a CompositeSanitizer for network logs based on an integer type. For type 2 the
 * Instabug-domain sanitizer goes in first. The user-defined sanitizer is then added for every
 * type. Either factory may return null, which is handed to addSanitizer unchanged.
 */
package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.sanitization.CompositeSanitizer
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.factory.ParameterizedFactory

internal class NetworkInterceptionSanitizerFactory(
    private val instabugRequestSanitizerFactory: InstabugRequestSanitizerFactory,
    private val userDefinedSanitizerFactory: UserDefinedSanitizerFactory,
) : ParameterizedFactory<Sanitizer<APMNetworkLog>, Int> {

    override fun create(type: Int): Sanitizer<APMNetworkLog> {
        // A fresh composite is built on every call, so current configuration and listener state
        // are picked up each time.
        val compositeSanitizer = CompositeSanitizer<APMNetworkLog>()
        /**
         * If type is 2,
         * then clean all Instabug requests before proceeding to user-defined sanitization.
         */
        if (type == 2) {
            compositeSanitizer.addSanitizer(instabugRequestSanitizerFactory.create())
        }
        compositeSanitizer.addSanitizer(userDefinedSanitizerFactory.create())

        return compositeSanitizer
    }
}
