/*
 * Factory that gives every created preference property write-through persistence, binding each one
 * to the same injected shared preferences instance.
 */
package com.instabug.apm.configuration

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty

internal class PersistingPreferencesPropertyFactory(
    private val sharedPreferences: SharedPreferences
) : PreferencePropertyFactory {
    override fun <T : Any> create(key: String, defaultValue: T): PreferencesProperty<T> {
        return PersistingPreferencesProperty(sharedPreferences, key, defaultValue)
    }
}
