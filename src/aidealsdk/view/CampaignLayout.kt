/*
 * A RelativeLayout that shows one campaign creative: an AIDModal page centred in the layout, a
 * close button pinned to its top-right corner, and a badge icon that stands in for the page once
 * it is dismissed. Display is switched through updateCreativeDisplay, which reads the campaign
 * state in campaignPlayer.cacheStorage to choose the HTML view and the badge content. Dismissing
 * the page moves FIRST_OFFER to OFFER, starting the stored offer deadline, and FIRST_PRESENT to
 * PRESENT. A main-thread coroutine ticks the badge countdown and disables the campaign when the
 * deadline passes.
 */
package com.minevel.aidealsdk.view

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
import com.minevel.aidealsdk.AIDCampaignState
import com.minevel.aidealsdk.AIDConfigLang
import com.minevel.aidealsdk.CampaignPlayer
import com.minevel.aidealsdk.Utility
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class CampaignLayout constructor(
    context: Context, private val campaignPlayer: CampaignPlayer,
    attributes: JSONObject,
    config: JSONObject,
    private val campaign: JSONObject
) : RelativeLayout(context), AIDModal.Listener {

    /**
     * Config "variables" object that supplies the badge settings and the timer switch.
     */
    private val variables: JSONObject
    /**
     * Only matters in OFFER state; FIRST_OFFER counts down whether or not this is set.
     */
    private val enablesTimer: Boolean

    private val couponCode: String

    /**
     * Handle to the most recently launched countdown, overwritten by each updateBadgeCountdown
     * call.
     */
    private var job: Job? = null

    init {
        // A config without a "variables" object takes the defaults.
        variables = config.optJSONObject("variables") ?: JSONObject()
        // Defaults to true when "enables_timer" is absent.
        enablesTimer = variables.optBoolean("enables_timer", true)
        couponCode = attributes.optString("coupon_code", "")
    }

    /**
     * The modal stays GONE after showWebView loads the page, and becomes visible only here,
     * together with its close button.
     */
    override fun onPageFinished() {
        modal.visibility = View.VISIBLE
        closeButton.visibility = View.VISIBLE
    }

    override fun onCopyCode() {
        // Without a coupon the call only logs, and the clipboard is left untouched.
        if (couponCode.isEmpty()){
            Log.d("CampaignLayout","No Coupon Code")
            return
        }

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(CLIP_DATA_LABEL, couponCode)

        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "Coupon Copied to Clipboard", Toast.LENGTH_SHORT).show()


    }

    /**
     * Closing records the first dismissal, then swaps the page for the badge, as a tap on the
     * dimmed backdrop does.
     */
    override fun onClose() {
        onCampaignClick()
        updateCreativeDisplay(showBadge = true, showWebView = false)
    }

    /**
     * Initializers run in declaration order, so couponCode must already be assigned by the first
     * init block when the modal is built here.
     */
    private val modal = AIDModal(context, couponCode, this)
    private val closeButton = AIDCloseButton(context)
    /**
     * First read happens in hideViews during the second init block, after variables has been set.
     */
    private val badgeIcon by lazy {
        val baseColor = variables.optString("base_color", DEFAULT_BASE_COLOR)
        val notice = variables.optString("notice", DEFAULT_NOTICE)
        val iconUrl = variables.optString("badge_icon_url", DEFAULT_ICON_URL)
        val countdownLang = variables.optString("countdown_lang", DEFAULT_COUNTDOWN_LANG)
        val messageLang = AIDConfigLang.fromString(countdownLang)
        AIDBadgeIcon(context, baseColor, notice, iconUrl, messageLang)
    }

    init {
        setViewId()
        hideViews()
        addViews()
        listenClicks()
    }

    private fun setViewId() {

        // generateViewId needs API 17; below that the modal keeps its default id, leaving the
        // close button's RIGHT_OF and ALIGN_TOP rules without a valid anchor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return
        }
        modal.id = generateViewId()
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
        val webLayout = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        webLayout.addRule(CENTER_IN_PARENT)
        addView(modal, webLayout)
    }

    private fun addCloseButton() {
        val closeBtnSize = Utility.dpToPxUsingDensity(36)
        val param = LayoutParams(closeBtnSize, closeBtnSize)
        // Negative margins of half the size put the button's centre on the modal's corner, e.g.
        // 36dp at density 2 gives 72px and margins of -36px.
        param.addRule(RIGHT_OF, modal.id)
        param.addRule(ALIGN_TOP, modal.id)
        param.leftMargin = -closeBtnSize / 2
        param.topMargin = -closeBtnSize / 2
        addView(closeButton, param)
    }

    private fun addBadgeIcon() {
        val width = Utility.dpToPxUsingDensity(60)
        val height = Utility.dpToPxUsingDensity(80)
        // The params carry no rules, so the badge sits at the top-left until setPosition moves it.
        addView(badgeIcon, LayoutParams(width, height))
    }

    private fun listenClicks() {

        // The layout is clickable only while the page is shown, so this fires only for taps
        // outside the modal.
        setOnClickListener {
            onCampaignClick()
            updateCreativeDisplay(showBadge = true, showWebView = false)

            // ignore further clicks until the web view is shown again
            isClickable = false
        }

        // Reopening the page hides the badge, which also cancels its countdown.
        badgeIcon.setOnClickListener {
            updateCreativeDisplay(showBadge = false, showWebView = true)
        }
    }

    private fun onCampaignClick() {
        if (campaignPlayer.cacheStorage.state == AIDCampaignState.FIRST_OFFER) {
            campaignPlayer.cacheStorage.state = AIDCampaignState.OFFER
            // Set only once, on the first dismissal; e.g. a countdown of 600000 ms from time T
            // stores T + 600000.
            val offerEndTime = System.currentTimeMillis() + campaignPlayer.offerCountDownTime
            campaignPlayer.cacheStorage.put("aiDealOfferEndTime", offerEndTime)
        }
        if (campaignPlayer.cacheStorage.state == AIDCampaignState.FIRST_PRESENT) {
            campaignPlayer.cacheStorage.state = AIDCampaignState.PRESENT
        }
    }

    /**
     * Shows or hides the badge icon and the web view.
     */
    fun updateCreativeDisplay(showBadge: Boolean, showWebView: Boolean) {
        // The badge is handled first; showBadgeIcon may call this method again with both false,
        // hiding everything before the outer call goes on to the web view.
        if (showBadge) {
            showBadgeIcon()
        } else {
            hideBadgeIcon()
        }

        if (showWebView) {
            showWebView()
        } else {
            hideWebView()
        }

        // Reset the badge icon position when nothing is shown.
        if (!showBadge && !showWebView) {
            badgeIcon.resetBadgeIconPosition()
        }
    }

    /**
     * Cancels the running countdown job, if any.
     */
    fun cancelCountDownCoroutine() {
        // Only the job last stored in job is cancelled.
        job?.cancel()
    }

    private fun showWebView() {

        val stringBuilder = StringBuilder()
        // org.json get throws if "css" is missing.
        stringBuilder.append("<!DOCTYPE html><html><head><title>HTML Tutorial</title><style>")
            .append(campaign.get("css"))
            .append("</style></head>")
            .append("<body><div id='zc-plugincontainer'>")

        // Offer states use the "offer" markup and present states the "present" markup; any other
        // state leaves the container empty. "views" must be a JSON object and its entry a string,
        // or the cast throws.
        if (campaignPlayer.cacheStorage.state == AIDCampaignState.FIRST_OFFER || campaignPlayer.cacheStorage.state == AIDCampaignState.OFFER) {
            val views = campaign.get("views") as JSONObject
            val offer = views.get("offer") as String
            stringBuilder.append(offer)
        } else if (campaignPlayer.cacheStorage.state == AIDCampaignState.FIRST_PRESENT || campaignPlayer.cacheStorage.state == AIDCampaignState.PRESENT) {
            val views = campaign.get("views") as JSONObject
            val present = views.get("present") as String
            stringBuilder.append(present)
        }
        stringBuilder.append("</div></body></html>")

        val html = stringBuilder.toString()

        modal.loadDataWithBaseURL("", html, MIME_TYPE, ENCODING, "")
        setBackgroundColor(Color.BLACK)
        // 128 of 255 dims the backdrop to about half opacity.
        background.alpha = 128 // Set the background transparency.
        // Makes backdrop taps reach the listener set in listenClicks.
        isClickable = true
    }

    private fun showBadgeIcon() {
        setBadgeIconPosition()
        badgeIcon.visibility = View.VISIBLE

        // Only offer states run a countdown; OFFER with the timer off, and every state not listed,
        // collapse the display entirely.
        when (campaignPlayer.cacheStorage.state) {
            AIDCampaignState.FIRST_OFFER -> {
                updateBadgeCountdown()
            }

            AIDCampaignState.OFFER -> {
                if (enablesTimer) {
                    updateBadgeCountdown()
                } else {
                    updateCreativeDisplay(showBadge = false, showWebView = false)
                }
            }

            AIDCampaignState.PRESENT, AIDCampaignState.FIRST_PRESENT -> {
                // Present states show fixed text rather than a countdown.
                badgeIcon.text.text = badgeIcon.presentText
            }

            else -> {
                updateCreativeDisplay(showBadge = false, showWebView = false)
            }
        }
    }

    private fun setBadgeIconPosition() {
        val badgePos = badgeIcon.badgeIconPosition
        badgeIcon.setPosition(badgePos)
    }

    // Updates the badge countdown every second until the offer ends or the state changes.
    private fun updateBadgeCountdown() {
        // Runs on the main dispatcher so the badge can be updated directly; GlobalScope ties it to
        // no view lifecycle, so it stops only by cancellation, by a state change or when time runs
        // out.
        job = GlobalScope.launch(Dispatchers.Main) {
            // A missing end time reads as 0, so the loop is skipped and the campaign becomes
            // DISABLED at once.
            val offerEndTime = campaignPlayer.cacheStorage.getLong("aiDealOfferEndTime") ?: 0L
            var countDown = offerEndTime - System.currentTimeMillis()

            // With 10 s left the badge updates about ten times, once a second; leaving the offer
            // states ends the loop early with countDown still positive.
            while (countDown > 0 && (campaignPlayer.cacheStorage.state == AIDCampaignState.OFFER || campaignPlayer.cacheStorage.state == AIDCampaignState.FIRST_OFFER)) {
                badgeIcon.updateCountdown(countDown)
                delay(1000L)
                countDown = offerEndTime - System.currentTimeMillis()
            }

            // Only an expired deadline disables the campaign, not a state change.
            if (countDown <= 0) {
                campaignPlayer.cacheStorage.state = AIDCampaignState.DISABLED
                updateCreativeDisplay(showBadge = false, showWebView = false)
            }
        }
    }

    private fun hideWebView() {
        modal.visibility = View.GONE
        closeButton.visibility = View.GONE
        setBackgroundColor(Color.TRANSPARENT)
        // A non-clickable layout stops handling taps once the page is gone.
        isClickable = false
    }

    private fun hideBadgeIcon() {
        // The countdown is stopped whenever the badge is hidden, so it never ticks an invisible
        // badge.
        job?.cancel()
        badgeIcon.visibility = View.GONE
    }

    companion object {
        /**
         * Defaults used when the matching key is absent from variables.
         */
        private const val DEFAULT_BASE_COLOR = "#ff4646"
        private const val DEFAULT_NOTICE = "NOTICE"

        private const val DEFAULT_ICON_URL =
            "https://assets.example/campaigns/coupon/icons/bell.png"

        private const val DEFAULT_COUNTDOWN_LANG = "universal"
        private const val CLIP_DATA_LABEL = "aiDealCouponCode"
        private const val MIME_TYPE = "text/html"
        private const val ENCODING = "UTF-8"
        private const val BADGE_MARGIN_TOP = 20

    }
}
