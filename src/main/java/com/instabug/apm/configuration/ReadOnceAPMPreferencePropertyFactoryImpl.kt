/*
 * Builds ReadOnceAPMPreferenceProperty instances on the given SharedPreferences, so each
 * property's set and clear act directly on the persisted value via persistValue and
 * clearPersistedValue.
 */
package com.instabug.apm.configuration

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty

internal class ReadOnceAPMPreferencePropertyFactoryImpl(
    private val sharedPreferences: SharedPreferences,
) : APMPreferencePropertyFactory {
    override fun <T> create(key: String, defaultValue: T): PreferencesProperty<T> {
        return ReadOnceAPMPreferenceProperty(sharedPreferences, key, defaultValue)
    }
}
