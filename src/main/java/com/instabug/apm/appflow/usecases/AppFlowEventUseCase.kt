/*
 * Handles a timed app-flow attribute event. Configuration and attribute validation gate it, then
 * it is sanitized, and a background-flow refresh can drop it before the flow's state is checked
 * through the handler. The sanitized name, key and value drive every handler lookup, while the raw
 * attribute's name and key go into log messages. With a value present, an inactive flow has its
 * duration compared with the configured limit; with no value, the handler is asked whether the
 * flow is allowed. Each step returns early on a null or failing answer, so a later step runs only
 * when all earlier ones passed.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowHandler2
import com.instabug.apm.appflow.log.logMaxAttributesReached
import com.instabug.apm.appflow.log.logSetAttributeMissingFlow
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.TimedValue
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator

internal class AppFlowEventUseCase(
    private val handler: AppFlowHandler2,
    private val logger: InternalLogger,
    private val configurationsValidator: Validator<Unit>,
    private val attributeValidator: Validator<Any?>,
    private val attributeSanitizer: Sanitizer<Any?>,
    private val appFlowConfigurations: AppFlowConfigurations,
    private val refreshBackgroundFlowUseCase: AppFlowUseCase<Long, Boolean?>
) : AppFlowUseCase<TimedValue, Unit> {

    private fun shouldRefresh(param: TimedValue): Boolean {
        // Only an explicit true from the refresh use case counts; false or null lets processing
        // continue. The refresh is keyed by the event's millisecond timestamp.
        val isRefreshed = refreshBackgroundFlowUseCase(param.timeCapture.timeStampMillis) == true
        // When a refresh happened, the event is dropped after the missing-flow message is logged
        // with the raw attribute's name.
        if (isRefreshed) logMissingFlow((param.value as AppFlowAttribute).name)
        return isRefreshed
    }

    private fun processFlow(attribute: AppFlowAttribute, sanitizedAttribute: AppFlowAttribute) {
        val flowName = sanitizedAttribute.name
        val key = sanitizedAttribute.key
        val value = sanitizedAttribute.value

        // A null sanitized name or key ends processing without logging.
        if (flowName == null || key == null) return

        if (value != null) {
            checkFlowStatus(flowName, key, value, attribute)
        } else {
            isFlowAllowed(flowName, key)
        }
    }

    private fun checkFlowStatus(flowName: String, key: String, value: String, attribute: AppFlowAttribute): Int? {
        // A null handler answer means no decision and stops here; an active flow needs no further
        // check.
        val isActive = handler.isFlowActive(flowName, key, value) ?: return null
        if (isActive) return null
        return compareDuration(flowName, key, value, attribute)
    }

    private fun compareDuration(flowName: String, key: String, value: String, attribute: AppFlowAttribute): Int? {
        val activeFlowDuration = handler.getFlowDuration(flowName) ?: return null
        val flowDurationLimit = appFlowConfigurations.flowDurationLimit
        // Example: with a limit of 100, a duration of 40 may log the missing-flow message, while a
        // duration of 100 or more logs the max-attributes message with the limit.
        if (activeFlowDuration < flowDurationLimit) {
            logFlowInfo(attribute.name, flowName, key, value)
        } else {
            logFlowDuration(attribute, flowDurationLimit)
        }
        return activeFlowDuration
    }

    private fun logFlowInfo(attributeName: String?, flowName: String, key: String, value: String) {
        // Only an explicit false from the handler leads to logging; null or true logs nothing.
        val isLogged = handler.isInfoLogged(flowName, key, value) ?: return
        if (isLogged) return
        logMissingFlow(attributeName)
    }

    private fun logMissingFlow(flowName: String?) {
        flowName?.let {
            logger.logSetAttributeMissingFlow(flowName)
        }
    }

    private fun logFlowDuration(attribute: AppFlowAttribute, flowDurationLimit: Int) {
        logger.logMaxAttributesReached(attribute.name, attribute.key, flowDurationLimit)
    }

    private fun isFlowAllowed(flowName: String, key: String): Boolean? {
        return handler.isAllowed(flowName, key)
    }

    override fun invoke(param: TimedValue) {
        if (!configurationsValidator.validate(Unit)) return
        if (!attributeValidator.validate(param.value)) return
        // A null sanitization result ends processing.
        val sanitizedAttribute = attributeSanitizer.sanitize(param.value) as AppFlowAttribute? ?: return
        if (shouldRefresh(param)) return
        val attribute = param.value as AppFlowAttribute
        return processFlow(attribute, sanitizedAttribute)
    }
}
