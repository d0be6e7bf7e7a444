/*
 * Shows a draggable floating badge made of a rounded coloured square, an icon loaded from a URL
 * and a countdown label, all aligned to the badge's bottom edge. Touch events move the badge
 * inside its parent, keeping a margin from each edge, and a touch that never passes the touch slop
 * counts as a click. The dragged position is kept in companion fields shared by every instance,
 * which callers read with getBadgeIconPosition and apply with setPosition. updateCountdown turns a
 * millisecond count into text in one of three formats, chosen by messageLang.
 */
package com.minevel.aideal.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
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
import com.minevel.aideal.ConfigLang
import com.minevel.aideal.ext.dpToPx
import com.minevel.aideal.ext.loadImageByUrl
import kotlin.math.hypot

@SuppressLint("ViewConstructor")
internal class BadgeIcon(
    context: Context,
    private val baseColor: String?,
    notice: String?,
    private val iconUrl: String,
    private val messageLang: ConfigLang
) : RelativeLayout(context) {
    /**
     * A null notice falls back to DEFAULT_PRESENT_TEXT.
     */
    val presentText: String = notice ?: DEFAULT_PRESENT_TEXT
    val text = TextView(context)

    private val background = View(context)
    private val icon = ImageView(context)

    /**
     * These hold the view position and raw screen touch point from ACTION_DOWN, so each move is
     * measured from the gesture start rather than from the previous event.
     */
    private var originX = 0f
    private var originY = 0f
    private var rawX = 0f
    private var rawY = 0f
    private var isDragging = false

    private val margin = MARGIN.dpToPx()

    companion object {
        private const val ICON_SIZE = 40
        private const val CORNER_RADIUS = 20

        private const val TEXT_COLOR = "#FFFFFFFF"
        private const val TEXT_SIZE = 12f
        private const val TEXT_HEIGHT = 14
        private const val TEXT_BOTTOM_MARGIN = 5
        private const val BOTTOM_MARGIN = 20
        private const val MARGIN = 10

        private const val BACKGROUND_COLOR = "#00000000"

        private const val DEFAULT_TEXT = "60:00"
        private const val DEFAULT_PRESENT_TEXT = "NOTICE"

        // Shared by all instances and kept after a badge is discarded; (0, 0) counts as unset,
        // which makes init fill in the default.
        private var positionX = 0f
        private var positionY = 0f
    }

    init {
        // getDefaultBadgeIconPosition also moves this view to the default spot as a side effect.
        if (positionX == 0f && positionY == 0f) {
            val (x, y) = getDefaultBadgeIconPosition()
            setBadgeIconPosition(x, y)
        }

        addBackground()
        addIcon()
        addText()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true on every event keeps the rest of the gesture coming to this view.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                originX = x
                originY = y
                rawX = event.rawX
                rawY = event.rawY
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - rawX
                val dy = event.rawY - rawY
                var newX = originX + dx
                var newY = originY + dy

                // The position is clamped to the margin on every side. For example, with a 1080 px
                // parent, a 180 px badge and a 30 px margin, x stays between 30 and 870.
                if (newX < margin) {
                    newX = margin.toFloat()
                }
                if (newY < margin) {
                    newY = margin.toFloat()
                }

                if (newX > (this.parent as View).width - this.width - margin) {
                    newX = ((this.parent as View).width - this.width - margin).toFloat()
                }

                if (newY > (this.parent as View).height - this.height - margin) {
                    newY = ((this.parent as View).height - this.height - margin).toFloat()
                }

                this.x = newX
                this.y = newY

                // Movement beyond the touch slop counts as a drag, not a click
                val distance = hypot(dx.toDouble(), dy.toDouble())
                // The distance is measured from the down point, so once it passes the slop the
                // gesture stays a drag even if the finger comes back.
                if (distance > ViewConfiguration.get(context).scaledTouchSlop) {
                    isDragging = true
                }
                // Below the slop the view still moves, but the shared position is not stored.
                if (isDragging) {
                    setBadgeIconPosition(newX, newY)
                }
            }

            MotionEvent.ACTION_UP -> {
                if (!isDragging) {
                    performClick()
                }
                isDragging = false
            }

            MotionEvent.ACTION_CANCEL -> {
                isDragging = false
            }
        }
        return true
    }

    /**
     * Moves only this view and leaves the stored shared position unchanged.
     */
    fun setPosition(position: Pair<Float, Float>) {
        setX(position.first)
        setY(position.second)
    }

    fun getBadgeIconPosition() = Pair(positionX, positionY)

    fun resetBadgeIconPosition() {
        val (x, y) = getDefaultBadgeIconPosition()
        setBadgeIconPosition(x, y)
    }

    /**
     * For 3,725,000 ms: 3725 s gives sec 5, min 2 and hr 1, so totalMin is 62. The universal
     * format shows "01:02:05", Japanese "残62分" and English "62min". The hour value wraps at 60.
     */
    fun updateCountdown(countDown: Long) {
        val sec = (countDown / 1000) % 60
        val min = ((countDown / 1000) / 60) % 60
        val hr = ((countDown / 1000) / 60) / 60 % 60

        val hrStr = hr.toString().padStart(2, '0')
        val minStr = min.toString().padStart(2, '0')
        val secStr = sec.toString().padStart(2, '0')

        val totalMin = min + hr * 60
        val totalMinStr = totalMin.toString().padStart(2, '0')

        text.text = when (messageLang) {
            ConfigLang.UNIVERSAL -> getUniversalCountdown(hr, hrStr, minStr, secStr)
            ConfigLang.JAPANESE -> getJapaneseCountdown(totalMin, totalMinStr, secStr)
            ConfigLang.ENGLISH -> getEnglishCountdown(totalMin, totalMinStr, secStr)
        }
    }

    /**
     * Drops the hour field when hr is 0, so 125,000 ms shows "02:05".
     */
    private fun getUniversalCountdown(hr: Long, hrStr: String, minStr: String, secStr: String) =
        if (hr > 0) {
            "$hrStr:$minStr:$secStr"
        } else {
            "$minStr:$secStr"
        }

    /**
     * Shows minutes when at least one whole minute remains, otherwise seconds; 45,000 ms gives
     * "残45秒".
     */
    private fun getJapaneseCountdown(totalMin: Long, totalMinStr: String, secStr: String) =
        if (totalMin > 0) "残${totalMinStr}分" else "残${secStr}秒"

    private fun getEnglishCountdown(totalMin: Long, totalMinStr: String, secStr: String) =
        if (totalMin > 0) {
            "${totalMinStr}min"
        } else {
            "${secStr}sec"
        }

    /**
     * The y value is the full system display height minus 180 dp, and x is MARGIN dp. Both are
     * read back from the view after setX and setY.
     */
    private fun getDefaultBadgeIconPosition(): Pair<Float, Float> {
        val systemResources = Resources.getSystem()
        val displayMetrics = systemResources.displayMetrics

        val size = 180.dpToPx()

        setX(MARGIN.toFloat().dpToPx())
        setY((displayMetrics.heightPixels - size).toFloat())

        return Pair(x, y)
    }

    private fun setBadgeIconPosition(x: Float, y: Float) {
        positionX = x
        positionY = y
    }

    private fun addBackground() {
        setBackgroundColor(Color.parseColor(BACKGROUND_COLOR))

        // If parsing baseColor throws, for example on a malformed colour string, the error is
        // logged and red is used.
        val backgroundColor = try {
            Color.parseColor(baseColor)
        } catch (e: Exception) {
            Log.e("CampaignLayout", "updateBadge -> baseColor", e)
            Color.RED
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.RECTANGLE
            // Eight values give an x and y radius for each of the four corners. They are raw
            // pixels, not dp.
            shape.cornerRadii = floatArrayOf(
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat()
            )
            shape.setColor(backgroundColor)
            background.background = shape
        } else {
            background.setBackgroundColor(backgroundColor)
        }
        // A 60 dp square pinned to the bottom; the icon and text are placed over it.
        val backgroundLayoutParams = LayoutParams(
            60.dpToPx(),
            60.dpToPx()
        )
        backgroundLayoutParams.addRule(ALIGN_PARENT_BOTTOM)

        addView(background, backgroundLayoutParams)
    }

    private fun addIcon() {
        // With MATCH_PARENT height, FIT_END and a 20 dp bottom margin, the image sits just above
        // the text band, which takes 5–19 dp from the bottom.
        icon.scaleType = ImageView.ScaleType.FIT_END

        val iconLayoutParams = LayoutParams(ICON_SIZE.dpToPx(), LayoutParams.MATCH_PARENT)
        iconLayoutParams.addRule(CENTER_HORIZONTAL)
        iconLayoutParams.addRule(ALIGN_PARENT_BOTTOM)
        iconLayoutParams.bottomMargin = BOTTOM_MARGIN.dpToPx()

        addView(icon, iconLayoutParams)

        icon.loadImageByUrl(iconUrl)
    }

    private fun addText() {
        // This placeholder stays until the first updateCountdown call.
        text.text = DEFAULT_TEXT
        text.setTextColor(Color.parseColor(TEXT_COLOR))
        text.textSize = TEXT_SIZE
        text.typeface = Typeface.DEFAULT_BOLD
        text.gravity = Gravity.CENTER

        val textLayoutParams =
            LayoutParams(60.dpToPx(), TEXT_HEIGHT.dpToPx())
        textLayoutParams.addRule(ALIGN_PARENT_BOTTOM)
        textLayoutParams.bottomMargin = TEXT_BOTTOM_MARGIN.dpToPx()

        addView(text, textLayoutParams)
    }
}
