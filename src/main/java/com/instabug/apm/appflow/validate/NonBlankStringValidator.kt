/*
 * Accepts a flow name only when it has non-whitespace content and otherwise logs the
 * empty-flow-name message; null, "" and "  " all fail.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.log.logEmptyFlowName
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.sanitization.Validator

internal class NonBlankStringValidator(
    private val logger: InternalLogger,
) : Validator<String?> {
    private fun logIfInvalid(isValid: Boolean) {
        if (!isValid) logger.logEmptyFlowName()
    }

    override fun validate(item: String?): Boolean {
        val isValid = item != null && item.trim().isNotEmpty()
        logIfInvalid(isValid)

        return isValid
    }
}
