/*
 * Sends Choreographer frame ticks to a set of registered frame callbacks through one frame
 * callback of its own. addCallback and removeCallback both post their work to mainThreadHandler,
 * so the set and the choreographer reference are only changed on that handler's thread, where
 * frames are also dispatched. The first callback added gets the choreographer and posts this
 * object. Each doFrame then fans the tick out and posts itself again. Removing the last callback
 * unposts it and drops the reference, so a later add starts the loop again.
 */
package com.instabug.apm.uitrace.uihangs

import android.os.Build
import android.os.Handler
import android.view.Choreographer
import androidx.annotation.RequiresApi
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.core.InstabugCore
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
internal class APMChoreographerImpl(
    private val mainThreadHandler: Handler,
    private val executor: Executor,
    private val logger: Logger
) : Choreographer.FrameCallback, APMChoreographer {

    /**
     * Non-null only while this object is posted for frames; null means a later add must fetch the
     * choreographer and post again.
     */
    private var mainThreadChoreographer: Choreographer? = null
    /**
     * Weak keys, so the set does not keep a registered callback reachable; a collected callback
     * drops out without a remove call.
     */
    private val callbacks = Collections.newSetFromMap(WeakHashMap<Choreographer.FrameCallback, Boolean>())

    /**
     * The null check makes sure this object is posted at most once, even after many or duplicate
     * adds.
     */
    private fun startChoreographerIfRequired() {
        if (mainThreadChoreographer == null) {
            mainThreadChoreographer = Choreographer.getInstance()
            mainThreadChoreographer?.postFrameCallback(this)
        }
    }

    private fun dispatchToFrameCallbacks(frameTimeNanos: Long) {
        for (item in callbacks) {
            // Each callback is wrapped on its own, so one that throws does not stop the rest from
            // getting the same frame.
            runCatching {
                item.doFrame(frameTimeNanos)
            }.onFailure {
               reportAndLogError(it)
            }
        }
    }

    /**
     * Logging and reporting run on the executor, off the thread that dispatches frames.
     */
    private fun reportAndLogError(throwable: Throwable) {
        executor.execute {
            logger.e(throwable.message)
            InstabugCore.reportError(throwable, "couldn't call callback.doFrame")
        }
    }

    override fun addCallback(callback: Choreographer.FrameCallback) {
        mainThreadHandler.post {
            callbacks.add(callback)
            startChoreographerIfRequired()
        }
    }

    override fun removeCallback(callback: Choreographer.FrameCallback) {
        mainThreadHandler.post {
            callbacks.remove(callback)
            // This only stops frames once no callback is left.
            if (callbacks.isEmpty()) {
                mainThreadChoreographer?.removeFrameCallback(this)
                mainThreadChoreographer = null
            }
        }

    }

    override fun doFrame(frameTimeNanos: Long) {
        try {
            dispatchToFrameCallbacks(frameTimeNanos)
        } catch (ex: Throwable) {
                logger.e(ex.message)
        } finally {
            // Frame callbacks fire once per post, so this reposts on every frame; finally keeps
            // the loop going even when dispatch throws, and it stops once removeCallback has
            // nulled the reference.
            mainThreadChoreographer?.postFrameCallback(this)
        }
    }
}
