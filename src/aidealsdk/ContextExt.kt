/*
 * Returns the Window of an Activity context; a context that matches no branch throws
 * IllegalArgumentException with its simple class name.
 */
package com.minevel.aidealsdk

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.view.Window

val Context.window : Window get() {
    return when(this) {
        is Activity -> window
        is Fragment -> activity.window
        else -> throw IllegalArgumentException("Unknown context type! ${this.javaClass.simpleName}")
    }
}
