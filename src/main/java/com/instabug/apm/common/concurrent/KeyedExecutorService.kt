/*
 * Adapts an OrderedExecutorService to the standard ExecutorService interface by binding one key to
 * it. Only execute and submit(Callable) pass that key. Every other member forwards unchanged, so
 * Runnable submits, invokeAll and invokeAny reach the delegate without any key. Lifecycle calls
 * such as shutdown and awaitTermination act on the delegate itself rather than on work under this
 * key.
 */
package com.instabug.apm.common.concurrent

import com.instabug.library.util.threading.OrderedExecutorService
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

// Runs executed and submitted callable tasks on the delegate's queue for the given key
internal class KeyedExecutorService(private val key: String, private val delegate: OrderedExecutorService) :
    ExecutorService {

    override fun awaitTermination(timeout: Long, unit: TimeUnit?): Boolean {
        return delegate.awaitTermination(timeout, unit)
    }

    /**
     * Forwards without the key, so these tasks are not tied to this instance's key.
     */
    override fun <T : Any?> invokeAll(tasks: MutableCollection<out Callable<T>>): MutableList<Future<T>> {
        return delegate.invokeAll(tasks)
    }

    override fun <T : Any?> invokeAll(
        tasks: MutableCollection<out Callable<T>>,
        timeout: Long,
        unit: TimeUnit?
    ): MutableList<Future<T>> {
        return delegate.invokeAll(tasks, timeout, unit)
    }

    override fun <T : Any?> invokeAny(tasks: MutableCollection<out Callable<T>>): T {
        return delegate.invokeAny(tasks)
    }

    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    override fun <T : Any?> invokeAny(
        tasks: MutableCollection<out Callable<T>>,
        timeout: Long,
        unit: TimeUnit?
    ): T {
        return delegate.invokeAny(tasks, timeout, unit)
    }

    override fun isShutdown(): Boolean {
        return delegate.isShutdown
    }

    override fun isTerminated(): Boolean {
        return delegate.isTerminated
    }

    /**
     * Shuts down the delegate, not only the work submitted under this key.
     */
    override fun shutdown() {
        delegate.shutdown()
    }

    override fun shutdownNow(): MutableList<Runnable> {
        return delegate.shutdownNow()
    }

    /**
     * Unlike execute, this Runnable path passes no key to the delegate.
     */
    override fun submit(task: Runnable?): Future<*> {
        return delegate.submit(task)
    }

    override fun <T : Any?> submit(task: Runnable?, result: T): Future<T> {
        return delegate.submit(task, result)
    }

    /**
     * Passes the key along with the command, so the delegate files it under this key.
     */
    override fun execute(command: Runnable) {
        delegate.execute(key, command)
    }


    override fun <T : Any?> submit(task: Callable<T>): Future<T> {
        return delegate.submit(key, task)
    }
}
