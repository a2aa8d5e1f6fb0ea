/*
 * Declares a single check telling whether an item of type T passes validation.
 */
package com.instabug.apm.sanitization

internal interface Validator<T> {
    fun isValid(item: T): Boolean
}
