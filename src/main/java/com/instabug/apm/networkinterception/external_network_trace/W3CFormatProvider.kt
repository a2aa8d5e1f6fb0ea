/*
 * Generates a W3C trace-parent string from a timestamp and a random pid, both taken from injected
 * providers. Each value is rendered as exactly 8 hex characters; the trace id repeats them as
 * timestamp, pid, timestamp, pid for 32 characters, and the parent id is a fixed 8-character
 * prefix followed by the pid hex for 16 characters. The raw pid and timestamp are returned
 * alongside the finished string.
 */
package com.instabug.apm.networkinterception.external_network_trace

import com.instabug.apm.di.Provider
import kotlin.math.abs

internal class W3CFormatProvider(
    private val timestampProvider: Provider<Long>,
    private val randomIntProvider: Provider<Long>
) : Provider<W3CFormatDetails> {

    override fun invoke(): W3CFormatDetails {
        val timestamp = timestampProvider()
        val pid = randomIntProvider()

        val timestampHex = to0Prefixed8CharHex(timestamp.toString(16))
        val pidHex = to0Prefixed8CharHex(pid.toString(16))
        // For pid 255, pidHex is 000000ff and follows the fixed prefix.
        val parentId = PARENT_ID_PATTERN.replace(PID_REPLACEMENT, pidHex)
        val traceId = TRACE_ID_PATTERN
            .replace(TIMESTAMP_REPLACEMENT, timestampHex)
            .replace(PID_REPLACEMENT, pidHex)

        val traceParent = TRACE_PARENT_PATTERN
            .replace(TRACE_ID_REPLACEMENT, traceId)
            .replace(PARENT_ID_REPLACEMENT, parentId)

        return W3CFormatDetails(
            pid, timestamp, traceParent
        )
    }

    /**
     * Left-pads with zeros or keeps only the last 8 characters, e.g. abc becomes 00000abc and
     * abcdef123 becomes bcdef123.
     */
    private fun to0Prefixed8CharHex(hex: String): String {
        val paddingLength = (8 - (hex.length))
        val newHex = if (paddingLength > 0) {
            buildString {
                for (i in 0 until paddingLength) {
                    append("0")
                }
                append(hex)
            }
        } else if (paddingLength < 0) {
            // Dropping leading characters keeps the low-order 32 bits of the value.
            hex.substring(abs(paddingLength))
        } else {
            hex
        }

        return newHex
    }

    companion object {
        private const val PARENT_ID_PATTERN = "4942472d{pid}"
        private const val TRACE_ID_PATTERN = "{timestamp}{pid}{timestamp}{pid}"
        /**
         * Follows the W3C trace-context layout: version 00, trace id, parent id, then flags 01.
         */
        private const val TRACE_PARENT_PATTERN = "00-{trace-id}-{parent-id}-01"

        private const val TRACE_ID_REPLACEMENT = "{trace-id}"
        private const val PARENT_ID_REPLACEMENT = "{parent-id}"

        private const val TIMESTAMP_REPLACEMENT = "{timestamp}"
        private const val PID_REPLACEMENT = "{pid}"
    }

}
