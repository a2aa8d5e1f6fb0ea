// Stand-in for the core SDK (com.instabug.library), which can't be had: the core's service locator, as far as this library uses it.
package com.instabug.library.internal.servicelocator

import android.content.Context
import android.content.SharedPreferences
import com.instabug.library.util.LimitConstraintApplier

object CoreServiceLocator {
    private val limitConstraintApplier = LimitConstraintApplier()

    /** One applier for the whole process. */
    @JvmStatic
    fun getLimitConstraintApplier(): LimitConstraintApplier = limitConstraintApplier

    /** The app's private preferences file [name]. */
    @JvmStatic
    fun getInstabugSharedPreferences(context: Context, name: String): SharedPreferences? =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)
}
