/*
 * Contract for building an app launch cache model from a screen name, type and repository, where
 * null means none was built.
 */
package com.instabug.apm.lifecycle

import com.instabug.apm.cache.model.AppLaunchCacheModel

internal interface AppLaunchModelFactory {
    fun createAppLaunchModelIfPossible(screenName: String, type: String, appLaunchDataRepository: AppLaunchDataRepository): AppLaunchCacheModel?
}
