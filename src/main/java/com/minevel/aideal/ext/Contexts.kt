/*
 * Returns the Window of an Activity context; a context of any other type raises
 * IllegalArgumentException, naming its class.
 */
package com.minevel.aideal.ext

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.view.Window

internal fun Context.getWindow(): Window {
    return when (this) {
        is Activity -> window
        is Fragment -> activity.window
        else -> throw IllegalArgumentException("Unknown context type! ${this.javaClass.simpleName}")
    }
}
