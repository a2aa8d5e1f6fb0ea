/*
 * Lazily resolves the APM shared preferences from the service locator's app context. When no
 * context is available the initializer yields null, and getSharedPreferences returns whatever the
 * delegate holds.
 */
package com.instabug.apm.preferences

import android.content.SharedPreferences
import com.instabug.apm.di.ServiceLocator
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.util.nullRetryLazy

object ApmPreferences {
    private val sharedPreferencesLazy: SharedPreferences? by nullRetryLazy(ServiceLocator::class.java) {
        ServiceLocator.getAppContext()?.let {
            CoreServiceLocator.getInstabugSharedPreferences(it, "instabug_apm")
        }
    }

    fun getSharedPreferences() = sharedPreferencesLazy
}
