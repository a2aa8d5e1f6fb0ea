package com.instabug.apm.compose.compose_spans

/**
 * manages the lifecycle of different compose spans
 */
internal interface ComposeSpansManager {
    /**
     * Starts listening to compose events if compose spans are enabled.
     */
    fun start()

    /**
     * starts or stops listening based on the current enabled state
     */
    fun onStateChanged()

    /**
     * sets compose spans enabled or not then syncs listening
     */
    fun setSDKEnabled(isEnabled: Boolean)
}
