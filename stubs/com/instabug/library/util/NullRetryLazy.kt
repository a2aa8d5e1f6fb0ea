// Stand-in for the core SDK (com.instabug.library), which can't be had: a lazy value that is recomputed until it is not null.
package com.instabug.library.util

/**
 * A [Lazy] that runs [initializer] under [lock] on each access while its result is null, and
 * keeps the first non-null result.
 */
fun <T> nullRetryLazy(lock: Any, initializer: () -> T?): Lazy<T?> = NullRetryLazy(lock, initializer)

private class NullRetryLazy<T>(private val lock: Any, private val initializer: () -> T?) : Lazy<T?> {
    @Volatile
    private var cached: T? = null

    override val value: T?
        get() {
            cached?.let { return it }
            return synchronized(lock) {
                cached ?: initializer().also { cached = it }
            }
        }

    override fun isInitialized(): Boolean = cached != null
}
