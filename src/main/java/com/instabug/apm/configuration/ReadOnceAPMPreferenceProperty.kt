package com.instabug.apm.configuration

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * An APM Preference Property whose set and clear operate directly on the persisted value.
 */
open class ReadOnceAPMPreferenceProperty<T>(
    sharedPreferences: SharedPreferences,
    key: String,
    defaultValue: T
) : APMPreferenceProperty<T>(sharedPreferences, key, defaultValue) {

    /**
     * Writes straight to SharedPreferences instead of the base class's own set path, so every set
     * is persisted.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        persistValue(value)
    }

    /**
     * Removes the persisted entry itself rather than going through the base clear.
     */
    override fun clear() {
        clearPersistedValue()
    }
}
