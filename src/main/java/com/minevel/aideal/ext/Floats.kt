/*
 * Converts float dp values to pixels and back by the system display density, without rounding.
 */
package com.minevel.aideal.ext

internal fun Float.dpToPx(): Float {
    return this * displayMetricDensity
}

internal fun Float.pxToDp(): Float {
    return this / displayMetricDensity
}
