/*
 * Converts a cached UI trace's microsecond durations to seconds and milliseconds for display.
 */
package com.instabug.apm.uitrace.util

import com.instabug.apm.cache.model.UiTraceCacheModel
import java.util.concurrent.TimeUnit

internal val UiTraceCacheModel.totalDurationInSeconds: Long
    get() = TimeUnit.MICROSECONDS.toSeconds(duration)

/**
 * Conversions truncate: 30,000 µs of small drops plus 120,499 µs of large drops gives 150 ms.
 */
internal val UiTraceCacheModel.totalHangDurationMillis: Long
    get() = TimeUnit.MICROSECONDS.toMillis(smallDropsDuration + largeDropsDuration)
