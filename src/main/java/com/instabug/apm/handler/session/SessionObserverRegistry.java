package com.instabug.apm.handler.session;

import androidx.annotation.NonNull;

import java.util.Collection;

/**
 * Holds the observers that are told when a new APM session starts. Callers should pair each
 * register with an unregister so that observers they no longer need stop receiving callbacks.
 * getObservers never returns null.
 */
public interface SessionObserverRegistry {

    /**
     * Registers an observer to be notified of new session starts.
     *
     * @param observer the observer to register; must not be {@code null}.
     */
    void register(@NonNull APMSessionObserver observer);

    /**
     * Removes a previously registered observer.
     *
     * @param observer the observer to remove; must not be {@code null}.
     */
    void unregister(@NonNull APMSessionObserver observer);

    /**
     * Returns the currently registered observers.
     *
     * @return the registered observers; never {@code null}.
     */
    @NonNull
    Collection<APMSessionObserver> getObservers();
}
