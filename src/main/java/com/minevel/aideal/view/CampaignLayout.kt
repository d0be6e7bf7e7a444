/*
 * Hosts a campaign creative as three overlaid children: a modal that renders HTML built from the
 * campaign's css and view markup, a close button pinned to the modal's top-right corner, and a
 * badge icon. updateCreativeDisplay is the one switch between showing the modal, the badge, or
 * neither, and backdrop taps, the modal's close callback and badge taps all go through it.
 * Campaign progress lives in campaignPlayer.cacheStorage.state. onCampaignClick advances it from a
 * FIRST_ state to its steady state, and the badge's countdown coroutine reads it each second and
 * sets DISABLED once the stored offer end time has passed.
 */
package com.minevel.aideal.view

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.minevel.aideal.CampaignPlayer
import com.minevel.aideal.CampaignState
import com.minevel.aideal.ConfigLang
import com.minevel.aideal.ext.dpToPx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class CampaignLayout(
    context: Context,
    private val campaignPlayer: CampaignPlayer,
    attributes: JSONObject,
    config: JSONObject,
    private val campaign: JSONObject
) : RelativeLayout(context), Modal.Listener {

    companion object {
        private const val BADGE_MARGIN_TOP = 20
        private const val DEFAULT_BASE_COLOR = "#ff4646"
        private const val DEFAULT_NOTICE = "NOTICE"
        private const val DEFAULT_ICON_URL =
            "https://cdn.example/assets/campaigns/coupon/icons/bell.png"
        private const val DEFAULT_COUNTDOWN_LANG = "universal"
        private const val CLIP_DATA_LABEL = "aiDealCouponCode"
        /**
         * MIME type and encoding handed to the modal's loadDataWithBaseURL in showWebView.
         */
        private const val MIME_TYPE = "text/html"
        private const val ENCODING = "UTF-8"
    }


    /**
     * A config without a "variables" object takes the defaults above.
     */
    private val variables = config.optJSONObject("variables") ?: JSONObject()

    /**
     * The timer is on unless "enables_timer" is explicitly false.
     */
    private val enablesTimer = variables.optBoolean("enables_timer", true)

    /**
     * Empty when attributes has no "coupon_code", in which case onCopyCode only logs and copies
     * nothing.
     */
    private val couponCode = attributes.optString("coupon_code", "")

    /**
     * Passes this layout as the listener, so the modal's page-finished, copy and close events come
     * back to the overrides below.
     */
    private val modal = Modal(context, couponCode, this)

    private val closeButton = CloseButton(context)

    /**
     * Although lazy, it is first read by hideViews during init, so it is built at construction;
     * each missing variable falls back to its companion constant.
     */
    private val badgeIcon by lazy {
        val baseColor = variables.optString("base_color", DEFAULT_BASE_COLOR)
        val notice = variables.optString("notice", DEFAULT_NOTICE)
        val iconUrl = variables.optString("badge_icon_url", DEFAULT_ICON_URL)
        val countdownLang = variables.optString("countdown_lang", DEFAULT_COUNTDOWN_LANG)
        val messageLang = ConfigLang.fromString(countdownLang)
        BadgeIcon(context, baseColor, notice, iconUrl, messageLang)
    }

    /**
     * Countdown coroutine started by showBadgeIcon; it is cancelled when the badge hides or
     * through cancelCountDownCoroutine.
     */
    private var job: Job? = null

    /**
     * Order matters: the modal needs its id before addCloseButton anchors to it, and every child
     * is hidden before being added, so nothing shows until a display mode is chosen.
     */
    init {
        setViewId()
        hideViews()
        addViews()
        listenClicks()
    }


    /**
     * The modal and close button stay GONE until the page has loaded, so an empty modal is never
     * shown.
     */
    override fun onPageFinished() {
        modal.visibility = View.VISIBLE
        closeButton.visibility = View.VISIBLE
    }

    override fun onCopyCode() {
        if (couponCode.isEmpty()) {
            Log.d("CampaignLayout", "No Coupon Code")
            return
        }

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(CLIP_DATA_LABEL, couponCode)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "Coupon Copied to Clipboard", Toast.LENGTH_SHORT).show()
    }

    /**
     * Closing counts as a campaign click, so a FIRST_ state advances before the badge takes over.
     */
    override fun onClose() {
        onCampaignClick()
        // after modal closed, switch to showing the badge icon
        updateCreativeDisplay(true, false)
    }

    /**
     * Badge and modal are toggled independently, and with both off the badge's position is also
     * reset; for example (true, false) after a close shows only the badge, while (false, false) on
     * offer expiry hides everything.
     */
    fun updateCreativeDisplay(showBadge: Boolean, showWebView: Boolean) {
        if (showBadge) showBadgeIcon() else hideBadgeIcon()
        if (showWebView) showWebView() else hideWebView()
        if (!showBadge && !showWebView) {
            badgeIcon.resetBadgeIconPosition()
        }
    }

    fun cancelCountDownCoroutine() {
        job?.cancel()
    }

    @SuppressLint("InlinedApi")
    private fun setViewId() {
        // Below API 17 generateViewId does not exist, so the modal keeps its default id and the
        // close button's rules anchor to that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return
        modal.id = View.generateViewId()
    }

    private fun hideViews() {
        modal.visibility = View.GONE
        closeButton.visibility = View.GONE
        badgeIcon.visibility = View.GONE
    }

    private fun addViews() {
        addModal()
        addCloseButton()
        addBadgeIcon()
    }

    private fun addModal() {
        val webLayout = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        webLayout.addRule(CENTER_IN_PARENT)
        addView(modal, webLayout)
    }

    private fun addCloseButton() {
        val closeBtnSize = 36.dpToPx()
        val param = LayoutParams(closeBtnSize, closeBtnSize)
        param.addRule(RIGHT_OF, modal.id)
        param.addRule(ALIGN_TOP, modal.id)
        // Negative half-size margins shift the 36dp button left and up by 18dp, so its centre sits
        // on the modal's top-right corner.
        param.leftMargin = -closeBtnSize / 2
        param.topMargin = -closeBtnSize / 2
        addView(closeButton, param)
    }

    private fun addBadgeIcon() {
        val width = 60.dpToPx()
        val height = 80.dpToPx()
        addView(badgeIcon, LayoutParams(width, height))
    }


    /**
     * A tap on the dimmed backdrop acts like closing the modal, while a badge tap reopens the
     * modal and hides the badge.
     */
    private fun listenClicks() {
        setOnClickListener {
            onCampaignClick()
            updateCreativeDisplay(true, false)
            // after closing presentation, disable being click. so next time user click on the badge icon then
            // badge click event will happen.
            isClickable = false
        }

        badgeIcon.setOnClickListener {
            updateCreativeDisplay(false, true)
        }
    }

    /**
     * Only the FIRST_OFFER transition records an end time, as now plus offerCountDownTime, so
     * reopening later does not restart the countdown; e.g. 600000 puts the end ten minutes out.
     */
    private fun onCampaignClick() {
        // after finish impression / present type, the session state will become next state here.
        if (campaignPlayer.cacheStorage.state == CampaignState.FIRST_OFFER) {
            campaignPlayer.cacheStorage.state = CampaignState.OFFER
            val offerEndTime = System.currentTimeMillis() + campaignPlayer.offerCountDownTime
            campaignPlayer.cacheStorage.put("aiDealOfferEndTime", offerEndTime)
        }

        if (campaignPlayer.cacheStorage.state == CampaignState.FIRST_PRESENT) {
            campaignPlayer.cacheStorage.state = CampaignState.PRESENT
        }
    }

    private fun showWebView() {
        val stringBuilder = StringBuilder()
        stringBuilder.append("<!DOCTYPE html><html><head><title>HTML Tutorial</title><style>")
            .append(campaign.get("css"))
            .append("</style></head>")
            .append("<body><div id='zc-plugincontainer'>")

        // The markup follows the current state, and any other state leaves the container empty;
        // get throws if "css", "views" or the chosen key is missing.
        when (campaignPlayer.cacheStorage.state) {
            CampaignState.FIRST_OFFER, CampaignState.OFFER -> {
                val views = campaign.get("views") as JSONObject
                stringBuilder.append(views.get("offer") as String)
            }
            CampaignState.FIRST_PRESENT, CampaignState.PRESENT -> {
                val views = campaign.get("views") as JSONObject
                stringBuilder.append(views.get("present") as String)
            }
            else -> {
            }
        }


        stringBuilder.append("</div></body></html>")
        val html = stringBuilder.toString()
        modal.loadDataWithBaseURL("", html, MIME_TYPE, ENCODING, "")

        // Black at alpha 128 dims whatever lies behind to about half, and clickability lets a
        // backdrop tap reach the listener set in listenClicks.
        setBackgroundColor(Color.BLACK)
        background.alpha = 128
        isClickable = true
    }

    private fun showBadgeIcon() {

        setBadgeIconPosition()
        badgeIcon.visibility = View.VISIBLE

        val sessionState = campaignPlayer.cacheStorage.state
        // A countdown runs for a first offer, or for a later offer only while the timer is
        // enabled; present states show fixed text, and any other state hides everything.
        if (sessionState == CampaignState.FIRST_OFFER || (sessionState == CampaignState.OFFER && enablesTimer)) {
            job = GlobalScope.launch(Dispatchers.Main) {
                // A missing end time reads as 0, so countDown starts non-positive, the loop is
                // skipped and the campaign is disabled at once.
                val offerEndTime: Long =
                    campaignPlayer.cacheStorage.getLong("aiDealOfferEndTime")
                        ?: 0L
                var countDown = offerEndTime - System.currentTimeMillis()

                // The loop stops at expiry or when the state leaves the offer states, and only
                // expiry disables the campaign; e.g. an end 2500 ms away shows about 2500, 1500
                // and 500 ms before ending.
                while (countDown > 0 && (campaignPlayer.cacheStorage.state == CampaignState.OFFER
                            || campaignPlayer.cacheStorage.state == CampaignState.FIRST_OFFER)
                ) {
                    badgeIcon.updateCountdown(countDown)
                    delay(1000)
                    countDown = offerEndTime - System.currentTimeMillis()
                }

                if (countDown <= 0) {
                    campaignPlayer.cacheStorage.state = CampaignState.DISABLED
                    updateCreativeDisplay(false, false)
                }
            }
        } else if (sessionState == CampaignState.PRESENT || sessionState == CampaignState.FIRST_PRESENT) {
            badgeIcon.text.setText(badgeIcon.presentText)
        } else {
            updateCreativeDisplay(false, false)
        }
    }

    private fun setBadgeIconPosition() {
        val badgePos = badgeIcon.getBadgeIconPosition()
        badgeIcon.setPosition(badgePos)
    }

    private fun hideWebView() {
        modal.visibility = View.GONE
        closeButton.visibility = View.GONE
        setBackgroundColor(Color.TRANSPARENT)
        // Without this, taps on the transparent layout would still trigger the backdrop handler
        // while only the badge shows.
        isClickable = false
    }

    private fun hideBadgeIcon() {
        job?.cancel()
        badgeIcon.visibility = View.GONE
    }
}
