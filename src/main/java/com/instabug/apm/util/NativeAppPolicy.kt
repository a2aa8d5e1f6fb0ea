package com.instabug.apm.util

/**
 * What the cross-platform entry points may do when called from a native app.
 */
object NativeAppPolicy {

    /**
     * Registration through the cross-platform entry points is refused for a native app.
     */
    @JvmStatic
    fun isRegistrationAllowed(): Boolean = isCurrentPlatformCP()
}
