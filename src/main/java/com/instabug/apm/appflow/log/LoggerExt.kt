/*
 * Builds the messages for rejected or notable app-flow API calls as extension functions on Logger.
 * Each function fills the placeholder tokens in a fixed template with an API name, flow name,
 * attribute key or count through String.replace, then passes the finished text to the logger's e,
 * w or d method. None of them returns a value or keeps state, so callers pick the function that
 * matches the case they detected.
 */
package com.instabug.apm.appflow.log

import com.instabug.apm.logger.internal.Logger

/**
 * apiName fills %R, so an empty apiName leaves the sentence starting with "wasn't called".
 */
internal fun Logger.logFeatureBEDisabled(apiName: String) {
    e("%R wasn't called as the feature seems to be disabled for your Instabug company account. Please contact support for more information.".replace("%R", apiName))
}

internal fun Logger.logAPMSdkDisabled(apiName: String) {
    e("%R wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.apm-vendor.example/reference#enable-or-disable-apm".replace("%R", apiName))
}

internal fun Logger.logForceAbandonedFlow(name: String) {
    e("A flow with name %R already started, It will be abandoned and a new flow with the same name will be started.".replace("%R", name))
}

internal fun Logger.logFlowNotEndedNoMatchingActiveFlow(name: String) {
    e("Can’t end flow, No flow existing with name %R, please start the flow by calling startFlow first.".replace("%R", name))
}

internal fun Logger.logAttributeWasNotAddedNoMatchingActiveFlow(name: String) {
    e("Can’t set flow attribute, No flow existing with name %R, please start the flow by calling startFlow first.".replace("%R", name))
}

internal fun Logger.logFlowNameIsNullOrEmpty() {
    e("flow wasn't created. flow name can't be empty or null.")
}

/**
 * This is the only function here that goes through w; the name is inserted as given, and the
 * 150-character limit appears only in the text.
 */
internal fun Logger.logFlowNameTruncated(name: String) {
    w("Flow %R was truncated as it was too long. Please limit trace names to 150 characters. please refer to the docs (https://docs.apm-vendor.example/docs/android-app-flows)".replace("%R", name))
}

/**
 * A null key or flowName is turned into an empty string before replace, and %R1 is filled before
 * %R2; for example, key "color" and flow "checkout" give: Flow attribute "color" wasn't added to
 * "checkout".
 */
internal fun Logger.logAttributeKeyExceededMaxLength(flowName: String?, key: String?) {
    e(
        "Flow attribute \"%R1\" wasn't added to \"%R2\" as it was too long. Please limit attribute key names to 30 characters.".replace(
            "%R1",
            key ?: ""
        ).replace("%R2", flowName ?: "")
    )
}

/**
 * This builds the same as the key-length message and differs only in the wording, which states a
 * 60-character limit.
 */
internal fun Logger.logAttributeValueExceededMaxLength(flowName: String?, key: String?) {
    e(
        "Flow attribute \"%R1\" wasn't added to \"%R2\" as it was too long. Please limit attribute value names to 60 characters.".replace(
            "%R1",
            key ?: ""
        ).replace("%R2", flowName ?: "")
    )
}

internal fun Logger.logAttributeValueIsEmpty(flowName: String?, key: String?) {
    e(
        "Flow attribute \"%R1\" wasn't added to \"%R2\". Flow attribute value can't be empty string.".replace(
            "%R1",
            key ?: ""
        ).replace("%R2", flowName ?: "")
    )
}

/**
 * There is no key to show, so only the flow name fills the single %R token.
 */
internal fun Logger.logAttributeKeyIsNullOrEmpty(flowName: String?) {
    e(
        "Flow attribute wasn't added to \"%R\". Flow attribute key can't be null or empty string.".replace(
            "%R", flowName ?: ""
        )
    )
}

/**
 * The tokens are replaced in the order %R1, %R2, %R3, and maxCount becomes text through toString,
 * so a maxCount of 5 reads "up to 5 attributes".
 */
internal fun Logger.logAttributesExceededMaxAllowedCount(flowName: String?, key: String?, maxCount: Int) {
    e(
        "Flow attribute \"%R1\" wasn't added to \"%R2\". Max allowed trace attributes reached. Please note that you can add up to %R3 attributes to the same flow"
            .replace("%R1", key ?: "")
            .replace("%R2", flowName ?: "")
            .replace("%R3", maxCount.toString())
    )
}

/**
 * This is the only function here that uses d; a dropCount of 3 gives "Flows dropped count: 3".
 */
internal fun Logger.logDroppedFlows(dropCount: Int) {
    d("Flows dropped count: %R".replace("%R", dropCount.toString()))
}
