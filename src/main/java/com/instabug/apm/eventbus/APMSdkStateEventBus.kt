package com.instabug.apm.eventbus

import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus

/**
 * Event bus for APM SDK state events
 */
internal object APMSdkStateEventBus : InstabugEventBus<Boolean>()
