/*
 * Checks an app-flow attribute in order: the flow name by the injected validator, then the key,
 * then the optional value. It stops at the first failure, so only that failure's message is
 * logged.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.log.logAttributeKeyEmpty
import com.instabug.apm.appflow.log.logAttributeKeyTooLong
import com.instabug.apm.appflow.log.logAttributeValueEmpty
import com.instabug.apm.appflow.log.logAttributeValueTooLong
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.sanitization.Validator

/**
 * Key length limit in characters. It is measured on the untrimmed key, so surrounding spaces
 * count; a 31-character key fails.
 */
private const val MAX_ATTRIBUTE_LENGTH = 30

/**
 * Value length limit, checked on the trimmed value: 60 characters pass and 61 fail.
 */
private const val MAX_VALUE_LENGTH = 60

internal class AppFlowModelValidator(
    private val appFlowNameValidator: Validator<String?>,
    private val logger: InternalLogger,
) : Validator<AppFlowAttribute> {

    private fun isNameValid(item: AppFlowAttribute): Boolean {
        val attribute: String? = item.key
        // A null or whitespace-only key is rejected as empty and logged with the flow name.
        return if (attribute == null || attribute.trim().isEmpty()) {
            logger.logAttributeKeyEmpty(item.name)
            false
        } else isNameWithinLimit(item.name, attribute)
    }

    private fun isNameWithinLimit(flowName: String?, attributeName: String): Boolean {
        val isValid = attributeName.length <= MAX_ATTRIBUTE_LENGTH
        if (!isValid) {
            logger.logAttributeKeyTooLong(flowName, attributeName)
        }
        return isValid
    }

    private fun areValuesValid(item: AppFlowAttribute): Boolean {
        val attributeValue = item.value?.trim()
        // A null value is valid. Otherwise the trimmed value must be non-empty, so "   " fails as
        // empty, and it must be at most 60 characters.
        return attributeValue == null || (isValueNotEmpty(
            item.name,
            item.key,
            attributeValue
        ) &&
                isValueWithinLimit(item.name, item.key, attributeValue))
    }

    private fun isValueNotEmpty(flowName: String?, attributeName: String?, value: String): Boolean {
        val isValid = value.isNotEmpty()
        if (!isValid) {
            logger.logAttributeValueEmpty(flowName, attributeName)
        }
        return isValid
    }

    private fun isValueWithinLimit(
        flowName: String?,
        attributeName: String?,
        value: String,
    ): Boolean {
        val isValid = value.length <= MAX_VALUE_LENGTH
        if (!isValid) {
            logger.logAttributeValueTooLong(flowName, attributeName)
        }
        return isValid
    }

    override fun validate(item: AppFlowAttribute): Boolean {
        return appFlowNameValidator.validate(item.name) && isNameValid(item) && areValuesValid(item)
    }
}
