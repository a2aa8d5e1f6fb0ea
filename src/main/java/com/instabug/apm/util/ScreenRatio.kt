@file:JvmName("ScreenRatio")

package com.instabug.apm.util

import android.util.DisplayMetrics
import kotlin.math.hypot

/**
 * The diagonal of a width x height rectangle as a fraction of the screen's diagonal, e.g. 0.5 for
 * a view half as wide and half as high as the screen.
 */
fun rectangleDiagonalPercentage(width: Int, height: Int, displayMetrics: DisplayMetrics): Float =
    (hypot(width.toDouble(), height.toDouble()) /
            hypot(displayMetrics.widthPixels.toDouble(), displayMetrics.heightPixels.toDouble())).toFloat()
