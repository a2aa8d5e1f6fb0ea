@file:JvmName("CurrentPlatform")

package com.instabug.apm.util

import com.instabug.apm.di.ServiceLocator
import com.instabug.library.settings.SettingsManager

/**
 * True when the host app runs on a cross-platform framework; platform value 2 denotes a native
 * app. Read again on every call.
 */
fun isCurrentPlatformCP(): Boolean =
    SettingsManager.getInstance().getEarlyCurrentPlatform(ServiceLocator.getContext()) != 2
