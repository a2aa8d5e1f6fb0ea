/*
 * Fills a session cache model using the given session id.
 */
package com.instabug.apm.networking.mapping.sessions

import com.instabug.apm.cache.model.SessionCacheModel

internal interface SessionModelFiller {
    fun fill(sessionId: String, sessionCacheModel: SessionCacheModel)
}
