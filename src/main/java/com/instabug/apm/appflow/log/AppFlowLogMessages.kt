/*
 * Extension functions on InternalLogger that build the app-flow messages shown to developers and
 * log them. Each fills the %R placeholders of a fixed template through chained String.replace
 * calls. Most log at error level, truncation logs as a warning, and the dropped-flows count logs
 * at debug level. The length limits quoted in the texts are only wording, since nothing here
 * measures or enforces them.
 */
package com.instabug.apm.appflow.log

import com.instabug.apm.logger.internal.InternalLogger

/**
 * apiName replaces the single %R, so logApiDisabled("startFlow") starts its message with
 * "startFlow wasn't called".
 */
internal fun InternalLogger.logApiDisabled(apiName: String) {
    error("%R wasn't called as the feature seems to be disabled for your Acme company account. Please contact support for more information.".replace("%R", apiName))
}

internal fun InternalLogger.logApiNotCalled(apiName: String) {
    error("%R wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.acme.example/reference#enable-or-disable-apm".replace("%R", apiName))
}

internal fun InternalLogger.logFlowAlreadyStarted(name: String) {
    error("A flow with name %R already started, It will be abandoned and a new flow with the same name will be started.".replace("%R", name))
}

internal fun InternalLogger.logEndFlowMissing(name: String) {
    error("Can’t end flow, No flow existing with name %R, please start the flow by calling startFlow first.".replace("%R", name))
}

internal fun InternalLogger.logSetAttributeMissingFlow(name: String) {
    error("Can’t set flow attribute, No flow existing with name %R, please start the flow by calling startFlow first.".replace("%R", name))
}

internal fun InternalLogger.logEmptyFlowName() {
    error("flow wasn't created. flow name can't be empty or null.")
}

/**
 * Logged as a warning rather than an error, because the flow is kept in shortened form instead of
 * being rejected.
 */
internal fun InternalLogger.logFlowTruncated(name: String) {
    warn("Flow %R was truncated as it was too long. Please limit trace names to 150 characters. please refer to the docs (https://docs.acme.example/docs/android-app-flows)".replace("%R", name))
}

/**
 * %R1 is replaced before %R2, and a null name becomes an empty string, so a null flowName yields
 * the text "wasn't added to \"\"".
 */
internal fun InternalLogger.logAttributeKeyTooLong(flowName: String?, attributeName: String?) {
    error("Flow attribute \"%R1\" wasn't added to \"%R2\" as it was too long. Please limit attribute key names to 30 characters."
        .replace("%R1", attributeName ?: "")
        .replace("%R2", flowName ?: ""))
}

/**
 * Same template and null handling as the key case; only the limit wording differs.
 */
internal fun InternalLogger.logAttributeValueTooLong(flowName: String?, attributeName: String?) {
    error("Flow attribute \"%R1\" wasn't added to \"%R2\" as it was too long. Please limit attribute value names to 60 characters."
        .replace("%R1", attributeName ?: "")
        .replace("%R2", flowName ?: ""))
}

internal fun InternalLogger.logAttributeValueEmpty(flowName: String?, attributeName: String?) {
    error("Flow attribute \"%R1\" wasn't added to \"%R2\". Flow attribute value can't be empty string."
        .replace("%R1", attributeName ?: "")
        .replace("%R2", flowName ?: ""))
}

/**
 * A null key is written as an empty pair of quotes, just as the other attribute messages treat
 * null names.
 */
internal fun InternalLogger.logAttributeKeyEmpty(key: String?) {
    error("Flow attribute wasn't added to \"%R\". Flow attribute key can't be null or empty string."
        .replace("%R", key ?: ""))
}

/**
 * maxAttributes is turned into text with a string template, so 5 produces "you can add up to 5
 * attributes".
 */
internal fun InternalLogger.logMaxAttributesReached(flowName: String?, attributeName: String?, maxAttributes: Int) {
    error("Flow attribute \"%R1\" wasn't added to \"%R2\". Max allowed trace attributes reached. Please note that you can add up to %R3 attributes to the same flow"
        .replace("%R1", attributeName ?: "")
        .replace("%R2", flowName ?: "")
        .replace("%R3", "$maxAttributes"))
}

/**
 * Uses the debug level, so this count is a diagnostic line and does not signal a misuse.
 */
internal fun InternalLogger.logDroppedFlowsCount(count: Int) {
    debug("Flows dropped count: %R".replace("%R", "$count"))
}
