package com.minevel.aidealsdk

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import com.minevel.aidealsdk.view.CampaignLayout
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.LinkedList
import kotlin.ExperimentalUnsignedTypes
import org.json.JSONException
import org.json.JSONObject

/**
 * class for ui control
 */
open class CampaignPlayer @JvmOverloads constructor(val cacheStorage: AIDCacheStorage, private val socket: AIDSocket, private val attributes: JSONObject,
                          private val config: JSONObject, private val campaign: JSONObject, private val campaignLayouts: HashMap<Int, WeakReference<CampaignLayout>> = HashMap()) {

    /**
     * Offer countdown duration in milliseconds; 0 until taken from the campaign config
     */
    var offerCountDownTime = 0L

    /**
     * Start screen's display
     * @param context activity context. Use to show webView
     * @param pageTypes A list of page type. See [AiDeal.PageType]
     */
    fun start(context: Context, pageTypes: ArrayList<AiDeal.PageType>) {
        val currentState = cacheStorage.getState()
        val newState = getNewState(currentState, pageTypes)

        // The state is written only when it changes.
        if (currentState != newState) {
            cacheStorage.setState(newState)
        }

        val isControl = isControl()
        // Only READY leads to FIRST_OFFER, so this runs once per campaign. It runs before the
        // control check, so control users are still saved, with is_control set.
        if (newState == AIDCampaignState.FIRST_OFFER) {
            setCountDownTimeLimit()
            saveCampaign(isControl)
        }

        // Control users never see creatives, but their state still advances.
        if (isControl) {
            hideAll(context)
            return
        }

        updateUI(context, newState)
    }

    /**
     * Hide the campaign icon and webView
     * @param context activity context. Use to show webView
     */
    fun hideAll(context: Context) {
        val campaignLayout = campaignLayouts[context.hashCode()]?.get() ?: return
        campaignLayout.updateCreativeDisplay(false, false)
    }

    /**
     * Cancel current campaign's countDown Coroutine
     * @param context activity context. Use to show webView
     */
    fun cancelCountDownCoroutine(context: Context) {
        val campaignLayout = campaignLayouts[context.hashCode()]?.get() ?: return
        campaignLayout.cancelCountDownCoroutine()
    }

    /**
     * Decide whether the user belongs to the control group
     * @param campaignId Server campaignId
     * @param controlPercent The percentage of users who don't receive ads. If controlPercent = 5, 5% of users will receive no ads.
     * @param randomNumber If the controlPercent is 5, randomNumber can be one of [0 ~ 99].
     * @return If setting 5% of users to not receive ads, then random numbers between 0 and 99 would mean 5 of them (e.g. 3, 9, 5, 6, 8) are regarded as control users
     */
    @ExperimentalUnsignedTypes
    internal fun calculateIsControl(campaignId: Int, controlPercent: Int, randomNumber: Int): Boolean {
        // The selection depends only on campaignId, so every user of a campaign gets the same set
        // of controlPercent numbers out of 0..99. controlPercent must not exceed 100, and 0
        // selects nothing, so the result is false.
        var seed = xorShift32Generator(campaignId).toULong() // Acquire a seed with XorShift32Generator

        val selected = LinkedList<Int>() // selected control user
        // push inserts at the head, so the list runs 99 down to 0.
        val unSelected = LinkedList<Int>().apply { for (index in 0 until 100) push(index) } // not yet selected number

        for (count in 0 until controlPercent) {
            // The seed comes from a UInt, so it is never negative, and the index always falls
            // within the remaining list.
            val index = (seed % unSelected.size.toULong()).toInt() // Generate a pseudo random number with seed
            selected.push(unSelected[index]) // select the control user
            unSelected.removeAt(index) // remove data on index 'index' from unSelected
            // xorshift maps 0 to 0. With campaignId 0 the head is always taken, so the selected
            // numbers are 99, 98, ….
            seed = xorShift32Generator(seed.toInt()).toULong() // Change seed for next generation
        }
        return selected.contains(randomNumber) // isUserControl
    }

    /**
     * Set new state base on current state
     * @param currentState States in current state
     * @param pageTypes A list of page type. See [AiDeal.PageType]
     * @return New state
     */
    private fun getNewState(currentState: AIDCampaignState, pageTypes: ArrayList<AiDeal.PageType>): AIDCampaignState {
        // DISABLED is terminal. Check order matters: in READY, a page list holding both CART and
        // CART_FORM stays READY.
        return when (currentState) {
            AIDCampaignState.DEFAULT -> {
                when {
                    pageTypes.contains(AiDeal.PageType.CART_FORM) -> AIDCampaignState.DISABLED
                    pageTypes.contains(AiDeal.PageType.CONVERSION) -> AIDCampaignState.DISABLED
                    else -> AIDCampaignState.DEFAULT
                }
            }

            AIDCampaignState.READY -> {
                when {
                    pageTypes.contains(AiDeal.PageType.CART) -> AIDCampaignState.READY
                    pageTypes.contains(AiDeal.PageType.CART_FORM) -> AIDCampaignState.DISABLED
                    pageTypes.contains(AiDeal.PageType.CONVERSION) -> AIDCampaignState.DISABLED
                    else -> AIDCampaignState.FIRST_OFFER
                }
            }

            AIDCampaignState.FIRST_OFFER -> {
                when {
                    pageTypes.contains(AiDeal.PageType.CART) -> AIDCampaignState.FIRST_PRESENT
                    pageTypes.contains(AiDeal.PageType.CART_FORM) -> AIDCampaignState.FIRST_PRESENT
                    pageTypes.contains(AiDeal.PageType.CONVERSION) -> AIDCampaignState.DISABLED
                    else -> AIDCampaignState.OFFER
                }
            }

            AIDCampaignState.OFFER -> {
                when {
                    pageTypes.contains(AiDeal.PageType.CART) -> AIDCampaignState.FIRST_PRESENT
                    pageTypes.contains(AiDeal.PageType.CART_FORM) -> AIDCampaignState.FIRST_PRESENT
                    pageTypes.contains(AiDeal.PageType.CONVERSION) -> AIDCampaignState.DISABLED
                    else -> AIDCampaignState.OFFER
                }
            }

            AIDCampaignState.FIRST_PRESENT -> {
                when {
                    pageTypes.contains(AiDeal.PageType.CONVERSION) -> AIDCampaignState.DISABLED
                    else -> AIDCampaignState.PRESENT
                }
            }

            AIDCampaignState.PRESENT -> {
                when {
                    pageTypes.contains(AiDeal.PageType.CONVERSION) -> AIDCampaignState.DISABLED
                    else -> AIDCampaignState.PRESENT
                }
            }

            AIDCampaignState.DISABLED -> AIDCampaignState.DISABLED
        }
    }

    /**
     * Update the state based on the screen type
     * @param context activity context. Use to show webView
     * @param state States in current state
     */
    private fun updateUI(context: Context, state: AIDCampaignState) {
        when (state) {
            AIDCampaignState.DEFAULT -> hideAll(context)
            AIDCampaignState.READY -> hideAll(context)
            AIDCampaignState.FIRST_OFFER -> showWebView(context)
            AIDCampaignState.OFFER -> showBadgeIcon(context)
            AIDCampaignState.FIRST_PRESENT -> showWebView(context)
            AIDCampaignState.PRESENT -> showBadgeIcon(context)
            AIDCampaignState.DISABLED -> hideAll(context)
        }
    }

    /**
     * Save campaign information
     * @param isControl boolean number. If isControl is true, ads can't be shown.
     */
    private fun saveCampaign(isControl: Boolean) {
        // The string round trip builds a separate object, so is_control is never written into the
        // shared attributes.
        val sendData = JSONObject(attributes.toString()).apply {
            put("is_control", isControl)
        }
        socket.sendSaveCampaign(sendData)
    }

    /**
     * Set countdown timer for offer time limit
     */
    private fun setCountDownTimeLimit() {
        try {
            // The limit is in minutes and defaults to 120, which is 120 * 60 * 1000 = 7,200,000
            // ms. A countdown already set to a non-zero value is kept.
            val limit = (config.optJSONObject("variables") ?: JSONObject()).optLong("limit", 120L) // limit's unit is 'minute'
            if (offerCountDownTime == 0L) offerCountDownTime = limit * 60 * 1000
            val offerEndTime = System.currentTimeMillis() + offerCountDownTime
            cacheStorage.put("aiDealOfferEndTime", offerEndTime)
        } catch (e: JSONException) {
            // This path sets the same 2 h default but stores no end time.
            offerCountDownTime = 7200000L // 2hour = 2 * 60min * 60sec * 1000mills
        }
    }

    /**
     * showWebView
     * @param context activity context. Use to show webView
     */
    private fun showWebView(context: Context) {
        ensureCampaignLayout(context).updateCreativeDisplay(
            showBadge = false,
            showWebView = true
        )
    }

    private fun showBadgeIcon(context: Context) {
        ensureCampaignLayout(context).updateCreativeDisplay(
            showBadge = true,
            showWebView = false
        )
    }

    /**
     * Check if campaignLayout has been ensured
     * @param context activity context. Use to show webView
     */
    private fun ensureCampaignLayout(context: Context): CampaignLayout {
        // Layouts are keyed by context hash and held weakly. Once one is collected, a new layout
        // is created and added to the content view.
        val weakRefCampaignLayout = campaignLayouts[context.hashCode()]
        val foundCampaignLayout = weakRefCampaignLayout?.get()

        if (foundCampaignLayout != null) return foundCampaignLayout

        val newLayout = CampaignLayout(context, this, attributes, config, campaign)
        campaignLayouts[context.hashCode()] = WeakReference(newLayout)
        val decorView = context.window.decorView
        val navView = decorView.findViewById<ViewGroup>(android.R.id.content)
        navView.addView(newLayout)

        return newLayout
    }

    /**
     * Check if campaign setting is control
     * @return Control setting. True is control for setting not to show ads, false is not control for setting to show ads
     */
    @ExperimentalUnsignedTypes
    private fun isControl(): Boolean {
        // A missing campaign_id or control percent means the user is never control.
        val campaignId = if (!config.isNull("campaign_id")) config.getInt("campaign_id") else return false
        val campaignControlPercent = if (!config.isNull("campaign_control_percent")) config.getInt("campaign_control_percent") else return false

        val randomNumber = getRandomNumber()

        return calculateIsControl(campaignId, campaignControlPercent, randomNumber)
    }

    /**
     * Get random number from cacheStorage else generate new random number
     * @return Random number
     */
    @SuppressLint("TrulyRandom")
    private fun getRandomNumber(): Int {
        // The stored number keeps the user in the same bucket for as long as the cached value
        // lasts.
        val wrappedRandomNumber = cacheStorage.getInt("aiDealAppRdNum")
        return if (wrappedRandomNumber != null) {
            wrappedRandomNumber
        } else {
            val newRandomNumber = SecureRandom().nextInt(100)
            cacheStorage.put("aiDealAppRdNum", newRandomNumber, 365 * 24 * 60 * 60)
            newRandomNumber
        }
    }

    /**
     * One 32-bit xorshift step
     */
    @ExperimentalUnsignedTypes
    private fun xorShift32Generator(input: Int): UInt {
        var x = input
        // Keep these shifts unchanged. Any change reassigns which users are control in every
        // campaign.
        x = x.xor(x.shl(13))
        x = x.xor(x.shr(17))
        x = x.xor(x.shl(5))
        return x.toUInt()
    }
}
