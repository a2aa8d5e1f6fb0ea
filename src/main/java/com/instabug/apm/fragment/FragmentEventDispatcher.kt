/*
 * Routes instrumented fragment lifecycle calls to every registered FragmentLifecycleEventListener.
 * Each public hook hands dispatch a lambda naming one listener method; dispatch queues a task that
 * calls that method on each listener in turn. The listener set is shared by callers of add/remove
 * and by those queued tasks. It is read when a task runs, not when the hook is called, so a
 * listener added in between still gets that event.
 */
package com.instabug.apm.fragment

import androidx.fragment.app.Fragment
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.model.EventTimeMetricCapture
import java.util.Collections

/**
 * The entry that instrumented fragment code calls before and after each lifecycle step. Each call
 * captures the time on the calling thread, then tells every registered listener on the fragment
 * events executor, so listeners run off the caller's thread in call order.
 */
internal object FragmentEventDispatcher {

    /**
     * Resolved on the first dispatch rather than when the object loads, so touching this object
     * does not reach the ServiceLocator; every later call reuses the same executor.
     */
    private val executor by lazy { ServiceLocator.getFragmentEventExecutor() }

    /**
     * Listeners are held strongly until removed; a duplicate add is ignored.
     */
    private val listeners = Collections.synchronizedSet(LinkedHashSet<FragmentLifecycleEventListener>())

    /**
     * LinkedHashSet keeps the order of first addition, so listeners are called in that order;
     * re-adding one does not move it.
     */
    fun addListener(listener: FragmentLifecycleEventListener) {
        listeners.add(listener)
    }

    /**
     * Removing an unknown listener does nothing. A task that is iterating holds the set's lock, so
     * this call waits until that pass ends.
     */
    fun removeListener(listener: FragmentLifecycleEventListener) {
        listeners.remove(listener)
    }

    /**
     * The event is an extension lambda so one dispatch serves every hook, e.g. onFragmentPreStart
     * passes { f, t -> onFragmentPreStart(f, t) }, which runs as each listener's own method.
     */
    private fun dispatch(
        fragment: Fragment,
        event: FragmentLifecycleEventListener.(Fragment, EventTimeMetricCapture) -> Unit
    ) {
        // The capture is taken before queuing so it marks when the hook was called, not when the
        // executor reached the task; all listeners share this one capture.
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            // Iterating a synchronized set needs the set's own lock.
            synchronized(listeners) {
                // An exception from one listener ends this loop, so the listeners after it miss
                // that event.
                listeners.forEach { it.event(fragment, timeCapture) }
            }
        }
    }

    @JvmStatic
    fun onFragmentPreAttach(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPreAttach(f, t) }

    @JvmStatic
    fun onFragmentPostAttach(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPostAttach(f, t) }

    @JvmStatic
    fun onFragmentPreCreate(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPreCreate(f, t) }

    @JvmStatic
    fun onFragmentPostCreate(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPostCreate(f, t) }

    @JvmStatic
    fun onFragmentPreCreateView(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPreCreateView(f, t) }

    @JvmStatic
    fun onFragmentPostCreateView(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPostCreateView(f, t) }

    @JvmStatic
    fun onFragmentPreViewCreated(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPreViewCreated(f, t) }

    @JvmStatic
    fun onFragmentPostViewCreated(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPostViewCreated(f, t) }

    @JvmStatic
    fun onFragmentPreActivityCreated(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPreActivityCreated(f, t) }

    @JvmStatic
    fun onFragmentPostActivityCreated(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPostActivityCreated(f, t) }

    @JvmStatic
    fun onFragmentPreViewStateRestore(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPreViewStateRestore(f, t) }

    @JvmStatic
    fun onFragmentPostViewStateRestore(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPostViewStateRestore(f, t) }

    @JvmStatic
    fun onFragmentPreStart(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPreStart(f, t) }

    @JvmStatic
    fun onFragmentPostStart(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPostStart(f, t) }

    @JvmStatic
    fun onFragmentPreResume(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPreResume(f, t) }

    @JvmStatic
    fun onFragmentPostResume(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPostResume(f, t) }

    @JvmStatic
    fun onFragmentPreDeAttach(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPreDeAttach(f, t) }

    /**
     * Pre and post detach are forwarded like every other step; the listener decides what they
     * mean.
     */
    @JvmStatic
    fun onFragmentPostDeAttach(fragment: Fragment) =
        dispatch(fragment) { f, t -> onFragmentPostDeAttach(f, t) }
}
