/*
 * Builds keyed, defaulted preference properties; implementations choose the concrete property
 * type.
 */
package com.instabug.apm.configuration

import com.instabug.library.internal.sharedpreferences.PreferencesProperty

interface APMPreferencePropertyFactory {
    fun <T> create(key: String, defaultValue: T): PreferencesProperty<T>
}
