// Stand-in for the core SDK (com.instabug.library), which can't be had: applies the SDK-wide bounds to a limit the backend sent.
package com.instabug.library.util

/**
 * Clamps a raw limit to [minLimit]..[maxLimit]. Both bounds are open by default, so a limit passes
 * unchanged until the host sets them.
 */
class LimitConstraintApplier {
    @Volatile
    var minLimit: Int = Int.MIN_VALUE

    @Volatile
    var maxLimit: Int = Int.MAX_VALUE

    fun applyConstraints(limit: Int): Int {
        val min = minLimit
        val max = maxLimit
        return if (min > max) limit else limit.coerceIn(min, max)
    }
}
