/*
 * Receives a sanitized item, or null, and is marked for worker-thread calls.
 */
package com.instabug.apm.sanitization

import androidx.annotation.WorkerThread

interface OnCompleteCallback<T> {
    @WorkerThread
    fun onComplete(item: T?)
}
