/*
 * Adapts an ordered executor service to the plain ExecutorService interface under one fixed key,
 * and sorts errors thrown around such executors into log or report calls. Only execute and the
 * Callable form of submit pass the key to the delegate. Every other call goes to the delegate with
 * no key at all.
 */
package com.instabug.apm.common.concurrent

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.util.reportAndLogError
import com.instabug.library.util.threading.OrderedExecutorService
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * [ExecutorService] adapter over [OrderedExecutorService] pinned to a fixed
 * ordering [key].
 *
 * [execute] and callable [submit] are routed through the delegate with [key];
 * all other operations delegate directly.
 */
internal class OrderedExecutor(
    private val key: String,
    private val delegate: OrderedExecutorService
) : ExecutorService {
    override fun execute(command: Runnable) = delegate.execute(key, command)
    override fun <V : Any?> submit(task: Callable<V>): Future<V> = delegate.submit(key, task)
    override fun awaitTermination(timeout: Long, unit: TimeUnit) = delegate.awaitTermination(timeout, unit)
    /**
     * Both the invokeAll and invokeAny overloads skip the key.
     */
    override fun <T : Any?> invokeAll(tasks: MutableCollection<out Callable<T>>?) = delegate.invokeAll(tasks)
    override fun <T : Any?> invokeAll(tasks: MutableCollection<out Callable<T>>?, timeout: Long, unit: TimeUnit?) =
        delegate.invokeAll(tasks, timeout, unit)

    override fun <T : Any?> invokeAny(tasks: MutableCollection<out Callable<T>>?) = delegate.invokeAny(tasks)
    override fun <T : Any?> invokeAny(tasks: MutableCollection<out Callable<T>>?, timeout: Long, unit: TimeUnit?) =
        delegate.invokeAny(tasks, timeout, unit)

    override fun isShutdown() = delegate.isShutdown
    override fun isTerminated() = delegate.isTerminated
    /**
     * This acts on the whole delegate, not just on the work under this key.
     */
    override fun shutdown() = delegate.shutdown()
    override fun shutdownNow() = delegate.shutdownNow()
    override fun submit(task: Runnable?) = delegate.submit(task)
    override fun <T : Any?> submit(task: Runnable?, result: T) = delegate.submit(task, result)
}

/**
 * Common prefix for ordered executor error messages, naming the current thread.
 */
private val sharedOrderedExecutorErrorMessage: String
    get() = "ordered executor(${Thread.currentThread().name})"

/**
 * Interruption is only logged, while every other Throwable is reported together with itself.
 * OutOfMemoryError is an Error, not an Exception, so the order of the branches does not change
 * which one matches.
 */
fun Throwable.checkAndReportError() {
    val apmLogger = ServiceLocator.getApmLogger()
    when (this) {
        is InterruptedException ->
            apmLogger.logSDKProtected("$sharedOrderedExecutorErrorMessage has been interrupted")
        is ExecutionException ->
            apmLogger.reportAndLogError("$sharedOrderedExecutorErrorMessage encountered execution error: $message", this)
        is OutOfMemoryError ->
            apmLogger.reportAndLogError("$sharedOrderedExecutorErrorMessage encountered an OOM error", this)
        else ->
            apmLogger.reportAndLogError("$sharedOrderedExecutorErrorMessage encountered an error $message", this)
    }
}
