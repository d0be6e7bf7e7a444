/*
 * Image view that shows the close_button drawable as a 36dp square.
 */
package com.minevel.aideal.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.widget.FrameLayout
import com.minevel.aideal.R
import com.minevel.aideal.ext.dpToPx

class CloseButton(context: Context) : AppCompatImageView(context) {

    init {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.close_button))
        // CampaignLayout's addView replaces these with its own RelativeLayout params.
        layoutParams =
            FrameLayout.LayoutParams(36.dpToPx(), 36.dpToPx())
    }
}
