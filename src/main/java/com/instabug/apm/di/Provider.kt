package com.instabug.apm.di

/**
 * A generic interface for lazy providing of various types.
 * this allows the DI to handle providers using the same interface with different types.
 */
internal fun interface Provider<out T> {
    /**
     * Called each time a value is needed; implementations decide whether to cache.
     */
    operator fun invoke(): T
}
