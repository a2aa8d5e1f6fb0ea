package com.instabug.apm.handler.session

import com.instabug.library.model.common.Session
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The one registry of APM session observers. Observers are held strongly until unregistered, and
 * each observer is held once however often it registers. Notifying walks a snapshot, so an
 * observer may unregister itself from its callback.
 */
object SessionObserverHandler : SessionObserverRegistry {

    /**
     * A set, so registering an observer again keeps one entry; iterating walks a snapshot, so
     * changes made during a notify do not throw.
     */
    private val observers = CopyOnWriteArraySet<APMSessionObserver>()

    override fun register(observer: APMSessionObserver) {
        observers.add(observer)
    }

    override fun unregister(observer: APMSessionObserver) {
        observers.remove(observer)
    }

    /**
     * A copy: changing it leaves the registry untouched.
     */
    override fun getObservers(): Collection<APMSessionObserver> = observers.toList()

    /**
     * Tells every registered observer that runningSession started; lastSession is the APM session
     * before it, if any.
     */
    @JvmStatic
    fun notifyNewSessionStarted(runningSession: Session, lastSession: Session?) {
        // An exception from one observer propagates out of here, and the observers after it are
        // not told.
        observers.forEach { observer -> observer.onNewSessionStarted(runningSession, lastSession) }
    }
}
