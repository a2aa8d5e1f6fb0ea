/*
 * Contract for sanitizing an item asynchronously, handing the result to an OnCompleteCallback.
 */
package com.instabug.apm.sanitization

interface AsyncSanitizer<T> {
    fun sanitize(item: T, onComplete: OnCompleteCallback<T>)
}
