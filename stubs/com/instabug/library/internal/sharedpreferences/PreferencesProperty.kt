// Stand-in for the core SDK (com.instabug.library), which can't be had: a property delegate stored in SharedPreferences.
package com.instabug.library.internal.sharedpreferences

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * A typed value under [key] in [pref]: Boolean, Int, Long, Float, String or Set<String>, chosen by
 * the type of [defaultValue] (a null default reads whatever is stored).
 *
 * get: the cached value, else the stored one, else [defaultValue]; the result is cached.
 * set: caches and persists. clear: drops the cache and removes the key.
 * [persistValue] and [clearPersistedValue] touch only the stored value, not the cache, so a
 * subclass that sets through them keeps returning the value it read first ("read once").
 */
abstract class PreferencesProperty<T>(
    private val key: String,
    private val defaultValue: T,
) {
    abstract val pref: SharedPreferences

    private val lock = Any()
    private var hasCached = false
    private var cached: T? = null

    open operator fun getValue(thisRef: Any?, property: KProperty<*>): T = synchronized(lock) {
        if (!hasCached) {
            cached = readStored()
            hasCached = true
        }
        @Suppress("UNCHECKED_CAST")
        cached as T
    }

    open operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        synchronized(lock) {
            cached = value
            hasCached = true
        }
        persistValue(value)
    }

    open fun clear() {
        synchronized(lock) {
            cached = null
            hasCached = false
        }
        clearPersistedValue()
    }

    protected fun persistValue(value: T) {
        val editor = pref.edit()
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is String -> editor.putString(key, value)
            is Set<*> -> editor.putStringSet(key, value.mapTo(LinkedHashSet()) { it.toString() })
            else -> throw IllegalArgumentException("Unsupported preference type: ${value!!::class.java}")
        }
        editor.apply()
    }

    protected fun clearPersistedValue() {
        pref.edit().remove(key).apply()
    }

    @Suppress("UNCHECKED_CAST")
    private fun readStored(): T {
        val prefs = pref
        if (!prefs.contains(key)) return defaultValue
        return try {
            when (val default = defaultValue) {
                is Boolean -> prefs.getBoolean(key, default)
                is Int -> prefs.getInt(key, default)
                is Long -> prefs.getLong(key, default)
                is Float -> prefs.getFloat(key, default)
                is String -> prefs.getString(key, default)
                is Set<*> -> prefs.getStringSet(key, null)?.toSet() ?: default
                else -> prefs.all[key]
            } as T
        } catch (e: ClassCastException) {
            // Stored under another type: the default stands.
            defaultValue
        }
    }
}
