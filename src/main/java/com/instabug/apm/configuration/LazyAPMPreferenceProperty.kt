package com.instabug.apm.configuration

import com.instabug.apm.preferences.ApmPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty
import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KProperty

/**
 * An [APMPreferenceProperty] over [ApmPreferences] that is built on first use, so an owner created
 * before an app context exists works once one does. Until then reads give the default and writes
 * are not kept.
 */
internal class LazyAPMPreferenceProperty<T>(
    private val key: String,
    private val defaultValue: T
) {
    /**
     * Stays null until the preferences exist; once set it is never replaced, so every later call
     * returns the same property.
     */
    private val propertyRef = AtomicReference<PreferencesProperty<T>?>()

    /**
     * The preferences are looked up without holding a lock of this property, since that lookup
     * takes the ServiceLocator lock.
     */
    private fun property(): PreferencesProperty<T>? {
        propertyRef.get()?.let { return it }
        // No preferences yet: nothing is cached, so a later call tries again.
        val sharedPreferences = ApmPreferences.getSharedPreferences() ?: return null
        val created = APMPreferenceProperty(sharedPreferences, key, defaultValue)
        // Two threads may both build a property; only the first is stored, and the loser returns
        // the stored one so all callers share one instance.
        return if (propertyRef.compareAndSet(null, created)) created else propertyRef.get()
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val preferenceProperty = property() ?: return defaultValue
        return preferenceProperty.getValue(thisRef, property)
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        property()?.setValue(thisRef, property, value)
    }

    /**
     * Removes the stored value, so the next read gives the default.
     */
    fun clear() {
        property()?.clear()
    }
}
