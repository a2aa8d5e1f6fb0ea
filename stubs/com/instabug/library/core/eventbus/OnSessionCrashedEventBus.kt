// Stand-in for the core SDK (com.instabug.library), which can't be had: the bus told when a session ends in a crash.
package com.instabug.library.core.eventbus

import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus

/** Carries the id of the crashed session. Nothing in the stand-in posts; the host may. */
object OnSessionCrashedEventBus : InstabugEventBus<String>() {
    @JvmStatic
    fun getInstance(): OnSessionCrashedEventBus = this
}
