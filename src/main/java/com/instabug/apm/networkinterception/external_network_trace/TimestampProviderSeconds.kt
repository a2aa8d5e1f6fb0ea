/*
 * Supplies the current wall-clock time as whole Unix epoch seconds, dropping the milliseconds.
 */
package com.instabug.apm.networkinterception.external_network_trace

import com.instabug.apm.di.Provider
import java.util.concurrent.TimeUnit

internal class TimestampProviderSeconds : Provider<Long> {
    override fun invoke(): Long {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
    }
}
