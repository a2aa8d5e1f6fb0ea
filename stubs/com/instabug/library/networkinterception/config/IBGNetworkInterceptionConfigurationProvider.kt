// Stand-in for the core SDK (com.instabug.library), which can't be had: the core's network interception settings.
package com.instabug.library.networkinterception.config

interface IBGNetworkInterceptionConfigurationProvider {
    /** Whether native interception is on for a cross-platform (non-native) app. */
    val isCPNativeInterceptionEnabled: Boolean
}
