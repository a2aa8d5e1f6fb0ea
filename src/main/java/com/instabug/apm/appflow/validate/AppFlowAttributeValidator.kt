/*
 * Accepts an App Flow attribute only when its name passes the injected name validator, its key is
 * non-blank and at most 30 characters, and its value is null or, once trimmed, non-empty and at
 * most 60 characters. The checks run in that order and stop at the first failure, so only that
 * failure is logged.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.log.logAttributeKeyExceededMaxLength
import com.instabug.apm.appflow.log.logAttributeKeyIsNullOrEmpty
import com.instabug.apm.appflow.log.logAttributeValueExceededMaxLength
import com.instabug.apm.appflow.log.logAttributeValueIsEmpty
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.sanitization.Validator

internal class AppFlowAttributeValidator(
    private val appFLowNameValidator: Validator<String?>,
    private val logger: Logger
) : Validator<AppFlowAttribute> {

    /**
     * A key made only of spaces counts as empty, but the length check gets the untrimmed key, so "
     * ab" counts as 4 characters.
     */
    private fun validateAttributeKey(item: AppFlowAttribute): Boolean =
        if (item.key == null || item.key.trim().isEmpty()) {
            logger.logAttributeKeyIsNullOrEmpty(item.name)
            false
        } else {
            validateKeyLengthAndLogIfInvalid(item.name, item.key)
        }

    private fun validateKeyLengthAndLogIfInvalid(appFlowName: String?, key: String): Boolean {
        val isValid = key.length <= 30
        if (!isValid) {
            logger.logAttributeKeyExceededMaxLength(appFlowName, key)
        }
        return isValid
    }

    private fun validateAttributeValue(item: AppFlowAttribute): Boolean {
        // A missing value is allowed, and only a present value is checked.
        if (item.value == null) {
            return true
        }
        val value = item.value.trim()
        return validateValueIsNotEmptyAndLogIfNot(
            item.name,
            item.key,
            value
        ) &&
                validateValueLengthAndLogIfInvalid(item.name, item.key, value)
    }

    private fun validateValueIsNotEmptyAndLogIfNot(
        appFlowName: String?,
        key: String?,
        value: String
    ): Boolean {
        val isValid = value.isNotEmpty()
        if (!isValid) {
            logger.logAttributeValueIsEmpty(appFlowName, key)
        }
        return isValid
    }

    private fun validateValueLengthAndLogIfInvalid(
        appFlowName: String?,
        key: String?,
        value: String
    ): Boolean {
        // Measured after trimming, so 62 characters with one space at each end pass as 60.
        val isValid = value.length <= 60
        if (!isValid) {
            logger.logAttributeValueExceededMaxLength(appFlowName, key)
        }
        return isValid
    }

    override fun isValid(item: AppFlowAttribute): Boolean =
        appFLowNameValidator.isValid(item.name) &&
                validateAttributeKey(item = item) &&
                validateAttributeValue(item = item)
}
