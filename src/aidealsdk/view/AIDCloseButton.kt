/*
 * Supplies a close button image view that shows the close_button drawable at 36 dp square.
 */
package com.minevel.aidealsdk.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.widget.FrameLayout

import com.minevel.aidealsdk.R
import com.minevel.aidealsdk.Utility

class AIDCloseButton(context: Context) : AppCompatImageView(context) {
    init {
        this.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.close_button))
        // These layout params suit a FrameLayout parent.
        this.layoutParams = FrameLayout.LayoutParams(
            Utility.dpToPx(context, 36),
            Utility.dpToPx(context, 36)
        )
    }
}
