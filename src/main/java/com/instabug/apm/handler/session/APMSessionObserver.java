package com.instabug.apm.handler.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.library.model.common.Session;

/**
 * Listens for new APM sessions.
 *
 * <p>Register instances via {@link SessionObserverRegistry#register} and
 * unregister them when no longer needed.</p>
 */
public interface APMSessionObserver {

    /**
     * Called whenever a new APM session is started.
     *
     * @param session        the newly started session.
     * @param lastSession    the APM session before it, or {@code null}.
     */
    void onNewSessionStarted(@NonNull Session session, @Nullable Session lastSession);

}
