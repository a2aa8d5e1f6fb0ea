/*
 * Factory that creates plain shared-preferences-backed properties, without the persisting
 * overrides, all sharing the one injected SharedPreferences instance.
 */
package com.instabug.apm.configuration

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty

internal class SharedPreferencesPropertyFactory(
    private val sharedPreferences: SharedPreferences
) : PreferencePropertyFactory {
    override fun <T : Any> create(key: String, defaultValue: T): PreferencesProperty<T> {
        return SharedPreferencesProperty(sharedPreferences, key, defaultValue)
    }
}
