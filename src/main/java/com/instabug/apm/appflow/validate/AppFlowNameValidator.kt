package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.log.logFlowNameIsNullOrEmpty
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.sanitization.Validator

/**
 * Validates App Flow name provided by public Start APIs.
 * App Flow name is considered valid if it is non-null and non-empty string.
 * */
internal class AppFlowNameValidator(private val logger: Logger) : Validator<String?> {

    private fun logIfInvalid(valid: Boolean) {
        if (!valid) {
            logger.logFlowNameIsNullOrEmpty()
        }
    }

    /**
     * Null, empty or whitespace-only names are invalid and logged; the name is not trimmed here,
     * that is left to the sanitizer.
     */
    override fun isValid(item: String?) =
        (item != null && item.trim().isNotEmpty()).also(::logIfInvalid)
}
