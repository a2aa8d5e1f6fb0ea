package com.instabug.apm.compose.external_compose

/**
 * Static configuration flags for external compose behavior.
 */
internal object ExternalComposeStaticConfigs {
    /**
     * Whether auto-detected composables are shown as screens; always `false`.
     */
    @JvmStatic
    var showAutoComposableAsScreen: Boolean = false
        /**
         * Setter is private, so outside code cannot change the value.
         */
        private set
}
