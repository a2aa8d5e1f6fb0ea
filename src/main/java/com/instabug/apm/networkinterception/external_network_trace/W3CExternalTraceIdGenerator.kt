package com.instabug.apm.networkinterception.external_network_trace

import com.instabug.apm.di.DependencyProvider
import kotlin.math.abs

internal class W3CExternalTraceIdGenerator(
    private val timestampProvider: DependencyProvider<Long>,
    private val randomIntProvider: DependencyProvider<Long>,
) : DependencyProvider<W3CTraceContext> {

    /**
     * Builds traceparent as 00-{trace-id}-{parent-id}-01, where trace-id is timestamp, pid,
     * timestamp, pid, each as 8 hex chars (32 total).
     */
    override fun invoke(): W3CTraceContext {
        val timestamp = timestampProvider.invoke()
        val pid = randomIntProvider.invoke()

        // For pid 255 this gives 000000ff; a negative value keeps its minus sign before padding or
        // trimming.
        val fixedPidHex = padHex(pid.toString(RADIX_HEX))
        val fixedTimestampHex = padHex(timestamp.toString(RADIX_HEX))

        val paddedTraceId = DEFAULT_TRACE_ID
            .replace("{timestamp}", fixedTimestampHex)
            .replace("{pid}", fixedPidHex)

        // The parent id is a fixed 8-char prefix plus the 8-char pid, 16 hex chars in total.
        val parentId = PARENT_ID_PATTERN.replace("{pid}", fixedPidHex)

        val traceParent = TRACE_PARENT_PATTERN
            .replace("{trace-id}", paddedTraceId)
            .replace("{parent-id}", parentId)


        return W3CTraceContext(pid, timestamp, traceParent)
    }

    // To ensure a consistent length of 8 characters by prepending zeros if necessary,
    // or removing characters from the start if it exceeds 8.
    // This is important to ensure that each hex value is represented by a fixed width of 8 characters.
    private fun padHex(hex: String): String {
        val diff = 8 - hex.length
        return when {
            diff > 0 -> {
                buildString {
                    repeat(diff) { append("0") }
                    append(hex)
                }
            }

            diff < 0 -> {
                // Trimming keeps the last 8 characters, e.g. 123456789 (hex 75bcd15 padded) stays,
                // but 1fffffffff becomes ffffffff.
                hex.substring(abs(diff))
            }

            else -> {
                hex
            }
        }
    }

    companion object {
        private const val PARENT_ID_PATTERN = "4942472d{pid}"
        private const val DEFAULT_TRACE_ID = "{timestamp}{pid}{timestamp}{pid}"
        private const val TRACE_PARENT_PATTERN = "00-{trace-id}-{parent-id}-01"
        private const val RADIX_HEX = 16
    }
}
