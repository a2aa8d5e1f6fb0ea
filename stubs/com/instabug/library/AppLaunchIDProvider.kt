// Stand-in for the core SDK (com.instabug.library), which can't be had: the id of this app launch.
package com.instabug.library

import java.util.UUID

/** One random UUID per process (one app launch); stored as apm_flow.app_launch_id. */
object AppLaunchIDProvider : SpanIDProvider {
    override val spanId: String by lazy { UUID.randomUUID().toString() }
}
