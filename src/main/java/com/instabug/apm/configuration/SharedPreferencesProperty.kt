/*
 * Binds a generic preferences property to a SharedPreferences instance given at construction; the
 * pref override returns that same instance on every access.
 */
package com.instabug.apm.configuration

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty

/**
 * [PreferencesProperty] backed by the given [SharedPreferences].
 */
internal open class SharedPreferencesProperty<T : Any>(
    private val sharedPreferences: SharedPreferences,
    key: String,
    defaultValue: T
) : PreferencesProperty<T>(key, defaultValue) {

    override val pref: SharedPreferences
        get() = sharedPreferences
}
