/*
 * Adds, updates or removes a key-value attribute on a named flow at a captured time. The
 * configuration and attribute validators must both pass. The sanitized attribute is then paired
 * with the original, and a true result from the background refresh logs and stops processing. The
 * sanitized name and key must both be non-null: a null value means removal, while a non-null value
 * first tries an update, and only a false update falls through to a count check and add. Log
 * messages use the original attribute's name and key rather than the sanitized ones.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.log.logAttributeWasNotAddedNoMatchingActiveFlow
import com.instabug.apm.appflow.log.logAttributesExceededMaxAllowedCount
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator

internal class SetFlowAttributeUseCase(
    private val handler: AppFlowHandler,
    private val logger: Logger,
    private val configurationsValidator: Validator<Unit>,
    private val attributeValidator: Validator<AppFlowAttribute>,
    private val attributeSanitizer: Sanitizer<AppFlowAttribute>,
    private val appFlowConfigurations: AppFlowConfigurationProvider,
    private val refreshBackgroundFlowUseCase: UseCase<Long, Boolean?>,
) : UseCase<TimeCaptureBoundModel<AppFlowAttribute>, Unit> {

    override fun invoke(param: TimeCaptureBoundModel<AppFlowAttribute>) {
        takeIf { configurationsValidator.isValid(Unit) }
            ?.takeIf { attributeValidator.isValid(param.model) }
            ?.let { attributeSanitizer.sanitize(param.model) }
            ?.let { param.model to it }
            ?.takeIf { !param.passedAbandonmentThreshold() }
            ?.let { handleAttribute(it.first, it.second) }
    }

    private fun TimeCaptureBoundModel<AppFlowAttribute>.passedAbandonmentThreshold() =
        refreshBackgroundFlowUseCase(timeCapture.timeStampMillis).also {
            // Logs using the original attribute's flow name, not the sanitized one.
            if (it == true) model.name.logNoMatchingActiveFlow()
        } == true

    private fun handleAttribute(originalAttribute: AppFlowAttribute, sanitizedAttribute: AppFlowAttribute) {
        val name = sanitizedAttribute.name
        val key = sanitizedAttribute.key
        val value = sanitizedAttribute.value

        // If sanitizing left the name or key null, nothing is changed and nothing is logged.
        if (name != null && key != null) {
            if (value != null) {
                addOrUpdateAttribute(name, key, value, originalAttribute)
            } else {
                removeAttribute(name, key)
            }
        }
    }

    /**
     * A true or null answer from updateAttributeValue ends here; only false goes on to the count
     * check and add.
     */
    private fun addOrUpdateAttribute(
        flowName: String,
        key: String,
        value: String,
        originalFlow: AppFlowAttribute
    ) =
        handler.updateAttributeValue(flowName, key, value)
            ?.takeIf { !it }
            ?.let { validateCountAndAddAttribute(flowName, key, value, originalFlow) }

    /**
     * A null count from the handler skips both adding and logging.
     */
    private fun validateCountAndAddAttribute(
        flowName: String,
        key: String,
        value: String,
        originalFlow: AppFlowAttribute,
    ) =
        handler.getAttributeCount(flowName)
            ?.also { count ->
                val attributesStoreLimit = appFlowConfigurations.attributesStoreLimit
                // The comparison is strict: with a limit of 5, four stored attributes still allow
                // an add, but five are refused and logged.
                if (count < attributesStoreLimit) {
                    addAttribute(originalFlow.name, flowName, key, value)
                } else {
                    logAttributeMaxCountReached(originalFlow, attributesStoreLimit)
                }
            }

    private fun addAttribute(
        originalFlowName: String?,
        flowName: String,
        key: String,
        value: String,
    ) {
        // Only an explicit false from addAttribute is logged, using the original flow name; true
        // and null are silent.
        handler.addAttribute(flowName, key, value)?.takeIf { !it }?.let {
            originalFlowName.logNoMatchingActiveFlow()
        }
    }

    private fun String?.logNoMatchingActiveFlow() {
        takeIf { it != null }?.let {
            logger.logAttributeWasNotAddedNoMatchingActiveFlow(it)
        }
    }

    /**
     * Reports the original, unsanitized name and key together with the configured limit.
     */
    private fun logAttributeMaxCountReached(attribute: AppFlowAttribute, attributesStoreLimit: Int) {
        logger.logAttributesExceededMaxAllowedCount(
            attribute.name,
            attribute.key,
            attributesStoreLimit
        )
    }

    /**
     * The removal result is returned to the caller unchecked and is never logged.
     */
    private fun removeAttribute(flowName: String, key: String) =
        handler.removeAttribute(flowName, key)
}
