package com.instabug.apm.di

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.sanitization.Sanitizer

/**
 * Public facade for interceptor-related dependencies.
 * Exposes sanitizers and task execution.
 */
object InterceptorsServiceLocator {

    // OkHttp interceptor type
    @JvmStatic
    val okHttpSanitizer: Sanitizer<APMNetworkLog>
        get() = ServiceLocator.createSanitizer(1)

    // HttpURLConnection interceptor type
    @JvmStatic
    val httpUrlConnectionSanitizer: Sanitizer<APMNetworkLog>
        get() = ServiceLocator.createSanitizer(2)

    // gRPC interceptor type
    @JvmStatic
    val grpcSanitizer: Sanitizer<APMNetworkLog>
        get() = ServiceLocator.createSanitizer(3)

    // APM network logger interceptor type
    @JvmStatic
    val apmNetworkLoggerSanitizer: Sanitizer<APMNetworkLog>
        get() = ServiceLocator.createSanitizer(4)

    /**
     * The APM ServiceLocator class, used as a lock for synchronization.
     */
    @JvmStatic
    val apmServiceLocatorLock: Class<ServiceLocator>
        get() = ServiceLocator::class.java

    /**
     * Posts a network logging task to be executed asynchronously.
     */
    @JvmStatic
    fun postNetworkLoggingTask(runnable: Runnable) {
        // Delegates to the service locator, which decides the thread that runs the task.
        ServiceLocator.postNetworkLogTask(runnable)
    }
}
