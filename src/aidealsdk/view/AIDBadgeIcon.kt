/*
 * Builds a draggable floating badge: a rounded colored square, an icon fetched in the background
 * and a countdown label, all stacked against the bottom of a RelativeLayout. Touch handling moves
 * the view under the finger, clamped inside the parent. Once movement passes the touch slop, the
 * clamped spot is written into companion fields posX and posY, which all instances share for the
 * life of the process. A new badge fills the default bottom-left spot only when both of those
 * fields are zero. badgeIconPosition returns the stored pair, setPosition applies a pair to the
 * view without storing it, and updateCountdown takes remaining milliseconds to refresh the label.
 */
package com.minevel.aidealsdk.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.minevel.aidealsdk.AIDConfigLang
import com.minevel.aidealsdk.Utility

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.hypot

@SuppressLint("ViewConstructor")
class AIDBadgeIcon(context: Context, private val baseColor: String?, notice: String?, private val iconUrl: String, private val messageLang: AIDConfigLang) : RelativeLayout(context) {
    /**
     * Falls back to "NOTICE" when no notice is passed.
     */
    val presentText: String
    val text: TextView
    private val background: View
    private val icon: ImageView
    /**
     * Drag margin in pixels; it is assigned last in init, after the child views are added.
     */
    private val margin: Int
    /**
     * View position and raw pointer coordinates are captured on ACTION_DOWN. Move deltas use raw
     * screen coordinates, so they do not shift as the view itself moves.
     */
    private var originX = 0f
    private var originY = 0f
    private var rawX = 0f
    private var rawY = 0f
    /**
     * Becomes true once a gesture travels past the touch slop. It suppresses the click on
     * ACTION_UP and is cleared on UP or CANCEL.
     */
    private var isDragging = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                originX = x
                originY = y
                rawX = event.rawX
                rawY = event.rawY
            }
            MotionEvent.ACTION_UP -> {
                if (!isDragging) performClick()
                isDragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - rawX
                val dy = event.rawY - rawY
                var newX = originX + dx
                var newY = originY + dy
                // keep the badge inside the parent, leaving a margin on every side
                if (newX < margin) newX = margin.toFloat()
                if (newY < margin) newY = margin.toFloat()
                // The right and bottom limits run after the left and top ones, so they win when
                // the parent is too small. Example: parent width 1000, badge width 150 and margin
                // 30 cap newX at 820.
                if (newX > (parent as View).width - width - margin) newX = (parent as View).width - width - margin.toFloat()
                if (newY > (parent as View).height - height - margin) newY = (parent as View).height - height - margin.toFloat()
                x = newX
                y = newY
                val distance = hypot(dx.toDouble(), dy.toDouble())
                // Distance is measured from the DOWN point. Smaller moves still shift the view but
                // are not saved, and once the flag is set it stays set for the rest of the
                // gesture.
                if (distance > ViewConfiguration.get(context).scaledTouchSlop) isDragging = true
                if (isDragging) setBadgeIconPosition(newX, newY)
            }
            MotionEvent.ACTION_CANCEL -> isDragging = false
        }
        // Every event is consumed, so taps reach listeners only through performClick.
        return true
    }

    /**
     * Moves this view only; the shared stored position is left unchanged.
     */
    fun setPosition(position: Pair<Float, Float>) {
        x = position.first
        y = position.second
    }

    val badgeIconPosition: Pair<Float, Float>
        get() = Pair(posX, posY)

    /**
     * Resets the shared stored position to the default; getDefaultBadgeIconPosition also moves
     * this view there.
     */
    fun resetBadgeIconPosition() {
        getDefaultBadgeIconPosition().run {
            posX = first
            posY = second
        }
    }

    /**
     * countDown is in milliseconds. Example: 3,725,000 gives hour 1, minute 2, second 5 and t
     * "62", shown as 残62分, 62min or 01:02:05. 45,000 gives 残45秒, 45sec or 00:45.
     */
    fun updateCountdown(countDown: Long) {
        val second = countDown / 1000 % 60
        val minute = countDown / (1000 * 60) % 60
        val hour = countDown / (1000 * 60 * 60) % 60
        val h = hour.toString().padStart(2, '0')
        val m = minute.toString().padStart(2, '0')
        val s = second.toString().padStart(2, '0')
        val t = (hour * 60 + minute).toString().padStart(2, '0')

        text.text = when (messageLang) {
            AIDConfigLang.JAPANESE -> getJapaneseCountdown(hour * 60 + minute, t, s)
            AIDConfigLang.ENGLISH -> getEnglishCountdown(hour * 60 + minute, t, s)
            AIDConfigLang.UNIVERSAL -> getUniversalCountdown(hour, h, m, s)
        }
    }

    /**
     * Adds the hour field only when at least one hour remains.
     */
    private fun getUniversalCountdown(hour: Long, h: String, m: String, s: String): String {
        if (hour > 0) return "$h:$m:$s"
        return "$m:$s"
    }

    /**
     * Shows total minutes while any minute remains, otherwise only the seconds field.
     */
    private fun getJapaneseCountdown(t: Long, tStr: String, secondStr: String): String {
        if (t > 0) return "残$tStr分"
        return "残$secondStr秒"
    }

    /**
     * Same rule as the Japanese form, with min and sec suffixes.
     */
    private fun getEnglishCountdown(t: Long, tStr: String, secondStr: String): String {
        if (t > 0) return "" + tStr + "min"
        return "" + secondStr + "sec"
    }

    /**
     * Also assigns the result to this view's x and y as a side effect. x is MARGIN converted to
     * pixels, and y is the full screen height from Resources.getSystem() minus 180 dp.
     */
    private fun getDefaultBadgeIconPosition(): Pair<Float, Float> {
        // place the badge near the bottom-left corner of the screen
        val displayMetrics = Resources.getSystem().displayMetrics
        val iconSize = Utility.dpToPxUsingDensity(180)
        x = Utility.dpToPxUsingDensity(MARGIN).toFloat()
        y = (displayMetrics.heightPixels - iconSize).toFloat()
        return Pair(x, y)
    }

    /**
     * Called only while dragging, so the stored spot follows the last clamped position.
     */
    private fun setBadgeIconPosition(x: Float, y: Float) {
        posX = x
        posY = y
    }

    private fun addBackground() {
        this.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR))
        // A null or unparsable baseColor is logged and replaced with red.
        val baseColorSafe = try {
            Color.parseColor(baseColor)
        } catch (e: Exception) {
            Log.e("CampaignLayout", "updateBadge -> baseColor", e)
            Color.RED
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            background.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // Eight values give an x and a y radius for each of the four corners.
                // CORNER_RADIUS is used as raw pixels, not converted from dp.
                cornerRadii = floatArrayOf(
                    CORNER_RADIUS.toFloat(),
                    CORNER_RADIUS.toFloat(),
                    CORNER_RADIUS.toFloat(),
                    CORNER_RADIUS.toFloat(),
                    CORNER_RADIUS.toFloat(),
                    CORNER_RADIUS.toFloat(),
                    CORNER_RADIUS.toFloat(),
                    CORNER_RADIUS.toFloat()
                )
                setColor(baseColorSafe)
            }
        } else {
            // Older API levels get a plain square without rounded corners.
            background.setBackgroundColor(baseColorSafe)
        }
        // The colored square is BADGE_SIZE dp on each side and pinned to the bottom. The icon and
        // text are pinned to the same edge and drawn over it because they are added later.
        val params = LayoutParams(Utility.dpToPxUsingDensity(BADGE_SIZE), Utility.dpToPxUsingDensity(BADGE_SIZE))
        params.addRule(ALIGN_PARENT_BOTTOM, TRUE)
        addView(background, params)
    }

    private fun addIcon() {
        icon.run {
            // FIT_END in a full-height, ICON_SIZE-wide box keeps the image against the bottom,
            // lifted by BOTTOM_MARGIN.
            scaleType = ImageView.ScaleType.FIT_END
            LayoutParams(
                Utility.dpToPxUsingDensity(ICON_SIZE),
                LayoutParams.MATCH_PARENT
            ).apply {
                addRule(CENTER_HORIZONTAL, TRUE)
                addRule(ALIGN_PARENT_BOTTOM, TRUE)
                bottomMargin = Utility.dpToPxUsingDensity(BOTTOM_MARGIN)
            }.also { addView(this, it) }
        }

        // The icon is set on the main thread once the fetch returns.
        GlobalScope.launch(Dispatchers.Main) {
            icon.setImageBitmap(loadIconImage(iconUrl))
        }
    }

    private fun addText() {
        text.apply {
            // Placeholder until the first updateCountdown call. TEXT_SIZE goes through the float
            // setter, so it is in sp.
            setText(DEFAULT_TEXT)
            setTextColor(Color.parseColor(TEXT_COLOR))
            this.textSize = TEXT_SIZE
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }.also {
            LayoutParams(
                Utility.dpToPxUsingDensity(BADGE_SIZE),
                Utility.dpToPxUsingDensity(TEXT_HEIGHT)
            ).apply {
                addRule(ALIGN_PARENT_BOTTOM, TRUE)
                // The label is a strip TEXT_HEIGHT dp tall and BADGE_SIZE wide, raised
                // TEXT_BOTTOM_MARGIN dp, so it sits inside the lower edge of the square.
                bottomMargin = Utility.dpToPxUsingDensity(TEXT_BOTTOM_MARGIN)
            }.also { addView(text, it) }
        }
    }

    /**
     * Runs the cached fetch on the IO dispatcher; the nullable result is passed straight to
     * setImageBitmap.
     */
    private suspend fun loadIconImage(url: String): Bitmap? = withContext(Dispatchers.IO) {
        Utility.fetchCacheImage(context, url)
    }

    companion object {
        private const val BADGE_SIZE = 60

        private const val ICON_SIZE = 40
        private const val CORNER_RADIUS = 20
        private const val BOTTOM_MARGIN = 20
        private const val DEFAULT_PRESENT_TEXT = "NOTICE"
        private const val DEFAULT_TEXT = "60:00"
        private const val MARGIN = 10
        private const val BACKGROUND_COLOR = "#00000000"
        private const val TEXT_HEIGHT = 14
        private const val TEXT_BOTTOM_MARGIN = 5
        private const val TEXT_COLOR = "#FFFFFFFF"
        private const val TEXT_SIZE = 12f

        /**
         * Last saved badge position, shared by all instances; both zero means no position has been
         * saved yet.
         */
        private var posX = 0f
        private var posY = 0f
    }

    init {
        presentText = notice ?: DEFAULT_PRESENT_TEXT
        text = TextView(context)
        background = View(context)
        icon = ImageView(context)
        // The default is filled only when nothing is stored, and this also moves the new view
        // there. An already stored position is not applied to the view here.
        if (posX == 0f && posY == 0f) {
            val (x, y) = getDefaultBadgeIconPosition()
            posX = x
            posY = y
        }
        addBackground()
        addIcon()
        addText()
        margin = Utility.dpToPxUsingDensity(MARGIN)
    }
}
