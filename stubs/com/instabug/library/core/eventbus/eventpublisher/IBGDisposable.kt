// Stand-in for the core SDK (com.instabug.library), which can't be had: a handle that ends a subscription.
package com.instabug.library.core.eventbus.eventpublisher

fun interface IBGDisposable {
    /** Stops further deliveries to the subscriber; calling it again does nothing. */
    fun dispose()
}
