/*
 * Synchronous sanitizing contract that returns the cleaned item, or null.
 */
package com.instabug.apm.sanitization

interface Sanitizer<T> {

    fun sanitize(item: T): T?
}
