/*
 * Receives campaign attributes for the current page, stores them in the cache and moves the shared
 * campaign state from DEFAULT to READY, then starts the campaign unless the page is a cart. It
 * lazily builds one CampaignPlayer per element_id from three cached JSON strings (attributes,
 * config and campaign) and routes every public call to that player. If any of the three is
 * missing, no player is built and the call does nothing. One instance is shared, so its player map
 * is shared by all callers.
 */
package com.minevel.aideal

import android.content.Context
import android.util.Log
import com.minevel.AiDeal
import org.json.JSONObject
import java.lang.ref.WeakReference

internal class CampaignManager(
    private val cacheStorage: CacheStorage,
    private val socket: SocketClient,
    private val campaignPlayers: HashMap<Int, CampaignPlayer>
) {
    companion object {
        @Volatile
        private var instance: CampaignManager? = null

        /**
         * Double-checked locking on the volatile field ensures only one instance is ever built;
         * later calls return it and ignore their arguments.
         */
        fun getInstance(cacheStorage: CacheStorage, socket: SocketClient): CampaignManager {
            return instance ?: synchronized(this) {
                val campaignPlayers = hashMapOf<Int, CampaignPlayer>()
                instance ?: CampaignManager(
                    cacheStorage, socket, campaignPlayers
                ).also { instance = it }
            }
        }
    }

    fun onCampaignReceived(
        contextReference: WeakReference<Context>?,
        pageTypes: ArrayList<AiDeal.PageType>,
        attributes: JSONObject
    ) {
        if (pageTypes.contains(AiDeal.PageType.CART_FORM)) {
            return
        }
        if (pageTypes.contains(AiDeal.PageType.CONVERSION)) {
            return
        }

        // Only a campaign arriving in DEFAULT is stored, so the cached attributes stay those of
        // the first campaign until the state is reset elsewhere.
        if (cacheStorage.state != CampaignState.DEFAULT) {
            return
        }

        cacheStorage.put("aiDealCampaignAttributes", attributes.toString())
        cacheStorage.state = CampaignState.READY

        // On a cart page the campaign is left READY and not shown; CampaignPlayer moves READY to
        // FIRST_OFFER on the next page that is not a cart, cart form or conversion page.
        if (pageTypes.contains(AiDeal.PageType.CART)) {
            return
        }
        // The context is held weakly; if it has been collected, the READY state and stored
        // attributes remain for a later startCampaign.
        val context = contextReference?.get() ?: return
        startCampaign(context, pageTypes)
    }

    fun startCampaign(context: Context, pageTypes: ArrayList<AiDeal.PageType>) {
        ensureCampaignPlayer()?.start(context, pageTypes)
    }

    fun cancelCountDownCoroutine(context: Context) {
        ensureCampaignPlayer()?.cancelCountDownCoroutine(context)
    }

    /**
     * Seconds become milliseconds, so 90 gives 90000; the value is dropped if no player can be
     * built yet.
     */
    fun setOfferCountDownTime(second: Int) {
        ensureCampaignPlayer()?.offerCountDownTime = second * 1000L
    }

    fun hideAll(context: Context) {
        ensureCampaignPlayer()?.hideAll(context)
    }

    /**
     * Returns the cached player for the stored element_id, or builds one from the config and
     * campaign caches and keeps it so later calls reuse the same layouts and countdown value.
     */
    private fun ensureCampaignPlayer(): CampaignPlayer? {
        val attributes = getAttributes() ?: return null
        val elementId = attributes.getInt("element_id")

        if (campaignPlayers[elementId] != null)
            return campaignPlayers[elementId]

        val config = getConfig(elementId) ?: run {
            Log.d("CampaignPlayer", "No Config Cache for $elementId")
            return null
        }
        val campaign = getCampaign(elementId) ?: run {
            Log.d("CampaignPlayer", "No Campaigns Cache")
            return null
        }

        val campaignPlayer = CampaignPlayer(cacheStorage, socket, attributes, config, campaign)
        campaignPlayers[elementId] = campaignPlayer
        return campaignPlayer
    }

    private fun getAttributes(): JSONObject? {
        // A missing or empty entry means no campaign has been received.
        val data = cacheStorage.getString("aiDealCampaignAttributes") ?: ""
        if (data.isEmpty())
            return null
        return JSONObject(data)
    }

    private fun getConfig(elementId: Int): JSONObject? {
        val data = cacheStorage.getString("aiDealConfig") ?: ""
        if (data.isEmpty())
            return null
        val config = JSONObject(data)
        // isNull is true both for an absent key and for a JSON null, so either means this element
        // has no config.
        if (config.getJSONObject("campaignObjectsByElementId").isNull("$elementId"))
            return null

        return config.getJSONObject("campaignObjectsByElementId").getJSONObject("$elementId")
    }

    private fun getCampaign(elementId: Int): JSONObject? {
        val data = cacheStorage.getString("aiDealCampaign") ?: ""
        if (data.isEmpty())
            return null

        val campaign = JSONObject(data)
        if (campaign.isNull("$elementId"))
            return null
        return campaign.getJSONObject("$elementId")
    }
}
