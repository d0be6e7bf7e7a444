/*
 * Converts integer dp and pixel values by the system display density, rounding to nearest: at
 * density 2.75, 10 dp gives 28 px.
 */
package com.minevel.aideal.ext

import android.content.res.Resources
import kotlin.math.roundToInt

internal val displayMetricDensity by lazy { Resources.getSystem().displayMetrics.density }

internal fun Int.dpToPx(): Int {
    return (this * displayMetricDensity).roundToInt()
}

internal fun Int.pxToDp(): Int {
    return (this / displayMetricDensity).roundToInt()
}
