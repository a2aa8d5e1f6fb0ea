/*
 * Binds a preference property to a given SharedPreferences, passing key and default to
 * PreferencesProperty.
 */
package com.instabug.apm.configuration

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty

open class APMPreferenceProperty<T>(
    override val pref: SharedPreferences,
    key: String,
    defaultValue: T
) : PreferencesProperty<T>(key, defaultValue)
