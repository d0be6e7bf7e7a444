/*
 * Drives one campaign through its CampaignState steps as the user moves between page types, and
 * shows or hides its on-screen layout to match. Each start call computes the next state from the
 * cached state and the page types, then saves it. On entering FIRST_OFFER it records the offer end
 * time and reports the campaign with its control flag. Control users are hidden from the UI;
 * others see the web view or the badge. Layouts are kept per context hash and held weakly, so they
 * can be collected along with their screen.
 */
package com.minevel.aideal

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import com.minevel.AiDeal
import com.minevel.aideal.ext.getWindow
import com.minevel.aideal.view.CampaignLayout
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.LinkedList

open class CampaignPlayer(
    val cacheStorage: CacheStorage,
    private val socket: SocketClient,
    private val attributes: JSONObject,
    private val config: JSONObject,
    private val campaign: JSONObject,
    private val campaignLayouts: HashMap<Int, WeakReference<CampaignLayout>> = hashMapOf(),
) {
    /**
     * Offer length in milliseconds; 0 means not set, so setCountDownTimeLimit uses the config
     * limit.
     */
    var offerCountDownTime: Long = 0

    fun start(context: Context, pageTypes: ArrayList<AiDeal.PageType>) {
        val currentState = cacheStorage.state

        val newState = getNewState(currentState, pageTypes)

        if (currentState != newState) {
            cacheStorage.state = newState
        }

        val isControl = isControl()

        // newState is FIRST_OFFER only on the step from READY, so the end time and the save
        // message are sent once per campaign.
        if (newState == CampaignState.FIRST_OFFER) {
            setCountDownTimeLimit()
            saveCampaign(isControl)
        }

        // Control users are still reported with is_control true, but no creative is shown to them.
        if (isControl) {
            hideAll(context)
        } else {
            updateUI(context, newState)
        }
    }

    /**
     * Acts only on a layout already built for this context and never creates one.
     */
    fun hideAll(context: Context) {
        campaignLayouts[context.hashCode()]?.get()?.updateCreativeDisplay(showBadge = false, showWebView = false)
    }

    fun cancelCountDownCoroutine(context: Context) {
        campaignLayouts[context.hashCode()]?.get()?.cancelCountDownCoroutine()
    }

    /**
     * Example path: READY on a product page gives FIRST_OFFER, the next page gives OFFER, a cart
     * or cart form page gives FIRST_PRESENT, then PRESENT, and a conversion page at any point
     * after READY gives DISABLED, which never changes.
     */
    private fun getNewState(
        currentState: CampaignState,
        pageTypes: ArrayList<AiDeal.PageType>
    ): CampaignState {
        return when (currentState) {
            CampaignState.DEFAULT -> {
                if (
                    pageTypes.contains(AiDeal.PageType.CART_FORM)
                    || pageTypes.contains(AiDeal.PageType.CONVERSION)
                ) {
                    CampaignState.DISABLED
                } else {
                    CampaignState.DEFAULT
                }
            }
            CampaignState.READY -> {
                if (pageTypes.contains(AiDeal.PageType.CART)) {
                    CampaignState.READY
                } else {
                    if (
                        pageTypes.contains(AiDeal.PageType.CART_FORM)
                        || pageTypes.contains(AiDeal.PageType.CONVERSION)
                    ) {
                        CampaignState.DISABLED
                    } else {
                        CampaignState.FIRST_OFFER
                    }
                }
            }
            CampaignState.FIRST_OFFER -> {
                if (
                    pageTypes.contains(AiDeal.PageType.CART)
                    || pageTypes.contains(AiDeal.PageType.CART_FORM)
                ) {
                    CampaignState.FIRST_PRESENT
                } else {
                    if (pageTypes.contains(AiDeal.PageType.CONVERSION)) {
                        CampaignState.DISABLED
                    } else {
                        CampaignState.OFFER
                    }
                }
            }
            CampaignState.OFFER -> {
                if (
                    pageTypes.contains(AiDeal.PageType.CART)
                    || pageTypes.contains(AiDeal.PageType.CART_FORM)
                ) {
                    CampaignState.FIRST_PRESENT
                } else {
                    if (pageTypes.contains(AiDeal.PageType.CONVERSION)) {
                        CampaignState.DISABLED
                    } else {
                        CampaignState.OFFER
                    }
                }
            }
            CampaignState.FIRST_PRESENT -> {
                if (pageTypes.contains(AiDeal.PageType.CONVERSION)) {
                    CampaignState.DISABLED
                } else {
                    CampaignState.PRESENT
                }
            }
            CampaignState.PRESENT -> {
                if (pageTypes.contains(AiDeal.PageType.CONVERSION)) {
                    CampaignState.DISABLED
                } else {
                    CampaignState.PRESENT
                }
            }
            CampaignState.DISABLED -> {
                CampaignState.DISABLED
            }
        }
    }

    /**
     * First arrival in an offer or present step opens the web view; later pages in the same step
     * show only the badge.
     */
    private fun updateUI(context: Context, state: CampaignState) {
        when (state) {
            CampaignState.DEFAULT, CampaignState.READY, CampaignState.DISABLED -> {
                hideAll(context)
            }
            CampaignState.FIRST_OFFER -> {
                showWebView(context)
            }
            CampaignState.OFFER -> {
                showBadgeIcon(context)
            }
            CampaignState.FIRST_PRESENT -> {
                showWebView(context)
            }
            CampaignState.PRESENT -> {
                showBadgeIcon(context)
            }
        }
    }

    private fun saveCampaign(isControl: Boolean) {
        // The attributes are copied through their string form, so adding is_control does not
        // change the shared attributes object.
        val campaignObject = JSONObject(attributes.toString())
        campaignObject.put("is_control", isControl)

        socket.sendSaveCampaign(campaignObject)
    }

    private fun setCountDownTimeLimit() {
        try {
            val variables = config.optJSONObject("variables") ?: JSONObject()
            // The default of 120 minutes gives 120 * 60 * 1000 = 7,200,000 ms.
            val limit = variables.optLong("limit", 120) // minutes
            // A value already set through setOfferCountDownTime takes precedence over the config
            // limit.
            if (offerCountDownTime == 0L) {
                offerCountDownTime = limit * 60 * 1000
            }
            val offerEndTime = System.currentTimeMillis() + offerCountDownTime
            // An absolute end time is stored, so the countdown can be measured against the clock
            // later.
            cacheStorage.put("aiDealOfferEndTime", offerEndTime)
        } catch (e: JSONException) {
            // On this path only the duration is set; no end time is stored.
            offerCountDownTime = 120 * 60 * 1000L
        }
    }

    private fun showWebView(context: Context) {
        ensureCampaignLayout(context)?.updateCreativeDisplay(showBadge = false, showWebView = true)
    }

    private fun showBadgeIcon(context: Context) {
        ensureCampaignLayout(context)?.updateCreativeDisplay(showBadge = true, showWebView = false)
    }

    /**
     * Layouts are keyed by context.hashCode(), and a layout that has been collected is rebuilt and
     * added again to the window's content view.
     */
    private fun ensureCampaignLayout(context: Context): CampaignLayout? {
        if (campaignLayouts[context.hashCode()]?.get() != null) {
            return campaignLayouts[context.hashCode()]?.get()
        }
        val campaignLayout = CampaignLayout(
            context,
            this,
            attributes,
            config,
            campaign
        )
        campaignLayouts[context.hashCode()] = WeakReference(campaignLayout)
        context.getWindow().decorView.findViewById<ViewGroup>(android.R.id.content)
            ?.addView(campaignLayout)
        return campaignLayout
    }

    @ExperimentalUnsignedTypes
    private fun isControl(): Boolean {
        // Without a campaign id or a control percent, every user sees the campaign.
        if (config.isNull("campaign_id"))
            return false
        if (config.isNull("campaign_control_percent"))
            return false

        val campaignId = config.getInt("campaign_id")
        val campaignControlPercent = config.getInt("campaign_control_percent")

        // get random value
        val randomNumber = getRandomNumber()

        return calculateIsControl(campaignId, campaignControlPercent, randomNumber)
    }

    /**
     * The selection depends only on campaignId and controlPercent, so a user's group is fixed by
     * their cached random number. A percent of 0 selects nothing and returns false, while 100
     * selects all numbers and returns true. controlPercent must stay within 0..100 so that the
     * list still holds a number to pick.
     */
    @ExperimentalUnsignedTypes
    internal fun calculateIsControl(
        campaignId: Int,
        controlPercent: Int,
        randomNumber: Int
    ): Boolean {
        var seed = xorShift32Generator(campaignId).toLong()
        val selected = LinkedList<Int>()
        val unSelected = LinkedList<Int>()

        for (i in 0 until 100) {
            // push inserts at the front, so the list runs 99, 98, ... 0. For example, campaignId 1
            // gives seed 270369 and index 270369 % 100 = 69, so the number 30 is picked first.
            unSelected.push(i)
        }
        for (k in 0 until controlPercent) {
            // The seed comes from a UInt, so it is non-negative and the index stays within 0 until
            // unSelected.size.
            val index = (seed % unSelected.size).toInt()
            selected.push(unSelected[index])
            unSelected.removeAt(index)
            // The seed is turned back into an Int, which may make it negative; only its bits feed
            // the next step.
            seed = xorShift32Generator(seed.toInt()).toLong()
        }

        return selected.contains(randomNumber)
    }

    @SuppressLint("TrulyRandom")
    private fun getRandomNumber(): Int {
        // The number is cached, so the same device keeps the same value in 0..99 across calls and
        // campaigns.
        val cache = cacheStorage.getInt("aiDealAppRdNum")

        return cache ?: run {
            val number = SecureRandom().nextInt(100)
            cacheStorage.put("aiDealAppRdNum", number, 86400 * 365)
            number
        }
    }

    /**
     * An input of 0 returns 0, so campaignId 0 keeps seed 0 and always picks index 0.
     */
    @ExperimentalUnsignedTypes
    private fun xorShift32Generator(input: Int): UInt {
        var x = input

        // a(13); b(17); c(5)
        x = x xor (x shl 13)
        // shr is an arithmetic shift that copies the sign bit, and changing any shift or constant
        // changes every campaign's control set.
        x = x xor (x shr 17)
        x = x xor (x shl 5)

        return x.toUInt()
    }
}
