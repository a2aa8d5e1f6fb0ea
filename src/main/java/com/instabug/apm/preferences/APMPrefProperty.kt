/*
 * Exposes the APM SharedPreferences stored under the name "instabug_apm". They are created lazily
 * from the ServiceLocator context, and the value is null while that context is null.
 */
package com.instabug.apm.preferences

import android.content.SharedPreferences
import com.instabug.apm.di.ServiceLocator
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.util.nullRetryLazy

val apmPreferences: SharedPreferences? by nullRetryLazy(ServiceLocator::class.java) {
    ServiceLocator.getContext()?.let {
        CoreServiceLocator.getInstabugSharedPreferences(
            it,
            "instabug_apm"
        )
    }
}
