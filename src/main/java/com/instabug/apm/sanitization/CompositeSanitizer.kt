/*
 * Runs the added sanitizers in insertion order, feeding each output into the next. A null from any
 * sanitizer ends the chain with null.
 */
package com.instabug.apm.sanitization

internal class CompositeSanitizer<T> : Sanitizer<T> {

    private val sanitizers = mutableListOf<Sanitizer<T>>()

    fun addSanitizer(sanitizer: Sanitizer<T>?) {
        if (sanitizer != null) {
            sanitizers.add(sanitizer)
        }
    }

    override fun sanitize(item: T): T? {
        var result: T? = item
        for (sanitizer in sanitizers) {
            // With no sanitizers the item comes back unchanged.
            result = sanitizer.sanitize(result ?: return null)
        }
        return result
    }
}
