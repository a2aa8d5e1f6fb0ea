/*
 * Assembles a composite sanitizer for a mode. It adds the domain query sanitizer first when the
 * mode allows, then the listener-based one.
 */
package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.sanitization.CompositeSanitizer
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.factory.ParameterizedFactory

internal class SanitizerChainFactory(
    private val instabugRequestSanitizerFactory: InstabugDomainSanitizerFactory,
    private val userDefinedSanitizerFactory: NetworkLogSanitizerFactory,
) : ParameterizedFactory<Int, Sanitizer<APMNetworkLog>> {

    override fun create(mode: Int): Sanitizer<APMNetworkLog> {
        val chain = CompositeSanitizer<APMNetworkLog>()

        // only mode 2 adds the Instabug domain query sanitizer to the chain
        if (mode == 2) {
            chain.add(instabugRequestSanitizerFactory.create())
        }

        // Added in every mode, and like the entry above, the factory's result here may be null.
        chain.add(userDefinedSanitizerFactory.create())
        return chain
    }
}
