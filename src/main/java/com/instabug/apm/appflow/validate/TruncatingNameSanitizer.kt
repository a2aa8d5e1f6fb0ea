/*
 * Trims a flow name and cuts it to its first 150 characters, logging the full trimmed name when it
 * cuts; null passes through unchanged.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.log.logFlowTruncated
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.sanitization.Sanitizer

internal class TruncatingNameSanitizer(
    private val logger: InternalLogger,
) : Sanitizer<String?> {

    private fun truncate(item: String): String {
        return item.substring(0, 150).also {
            logger.logFlowTruncated(item)
        }
    }

    override fun sanitize(item: String?): String? {
        if (item == null) return null
        val flowName = item.trim()
        // Trimming comes before the length check, so 148 characters padded with spaces stay whole,
        // while 160 characters become 150.
        return if (flowName.length <= 150) flowName else truncate(flowName)
    }
}
