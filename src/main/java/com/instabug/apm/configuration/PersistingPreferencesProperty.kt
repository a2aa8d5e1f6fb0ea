/*
 * Preference-backed property whose delegate assignment and clear both go through the base class's
 * persisting operations, while reads are inherited from the shared preferences property.
 */
package com.instabug.apm.configuration

import android.content.SharedPreferences
import kotlin.reflect.KProperty

internal open class PersistingPreferencesProperty<T : Any>(
    sharedPreferences: SharedPreferences,
    key: String,
    defaultValue: T
) : SharedPreferencesProperty<T>(
    sharedPreferences,
    key,
    defaultValue
) {

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // Persisting the value is triggered by the delegate assignment
        persistValue(value)
    }

    override fun clear() {
        clearPersistedValue()
    }
}
