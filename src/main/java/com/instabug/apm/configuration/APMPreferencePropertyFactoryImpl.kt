/*
 * Creates plain APMPreferenceProperty instances, all bound to the SharedPreferences given at
 * construction; each create call returns a new property.
 */
package com.instabug.apm.configuration

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty

internal class APMPreferencePropertyFactoryImpl(
    private val sharedPreferences: SharedPreferences,
) : APMPreferencePropertyFactory {
    override fun <T> create(key: String, defaultValue: T): PreferencesProperty<T> {
        return APMPreferenceProperty(sharedPreferences, key, defaultValue)
    }
}
