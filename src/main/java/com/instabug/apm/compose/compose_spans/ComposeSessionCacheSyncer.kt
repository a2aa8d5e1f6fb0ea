/*
 * Copies the compose spans that the spans handler holds for a session into that session's cache
 * model, so they travel with the session when it is later mapped.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.networking.mapping.sessions.SessionDataMapper

/**
 * updates the session cache model with compose spans data
 */
internal class ComposeSessionCacheSyncer(
    private val composeSpansHandler: ComposeSpansHandler
) : SessionDataMapper {
    override fun mapSessionData(sessionId: String, sessionCacheModel: SessionCacheModel) {
        sessionCacheModel.setComposeSpans(composeSpansHandler.getForSession(sessionId))
    }
}
