/*
 * Decides when received campaign attributes are cached and shown, and builds one campaign player
 * per element id from the cached attributes, config and campaign JSON. Every public action first
 * resolves the player through ensureCampaignPlayer and does nothing when any of those caches is
 * missing. A campaign is accepted only while the shared cache state is DEFAULT, and accepting it
 * moves the state to READY, so later campaigns are ignored until the session is reset or expires.
 */
package com.minevel.aidealsdk

import android.content.Context
import android.util.Log
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONObject

internal class AIDCampaignManager(private val cacheStorage: AIDCacheStorage, private val socket: AIDSocket, private val campaignPlayers: HashMap<Int, CampaignPlayer>) {

    fun onCampaignReceived(contextReference: WeakReference<Context>?, pageTypes: ArrayList<AiDeal.PageType>, attributes: JSONObject) {
        // Cart-form and conversion pages never accept a campaign, and other pages accept one only
        // if no campaign is already in progress.
        if (pageTypes.contains(AiDeal.PageType.CART_FORM) || pageTypes.contains(AiDeal.PageType.CONVERSION)) {
            return
        }
        else if (cacheStorage.state != AIDCampaignState.DEFAULT) {
            return
        }

        cacheStorage.put(AID_CAMPAIGN_ATTRIBUTES, attributes.toString())
        cacheStorage.state = AIDCampaignState.READY

        // On a cart page the campaign is stored and marked READY but is not started yet.
        if (pageTypes.contains(AiDeal.PageType.CART)) return

        // Starts only if the context has not been garbage collected.
        contextReference?.get()?.let {
            startCampaign(it, pageTypes)
        }
    }

    fun startCampaign(context: Context, pageTypes: ArrayList<AiDeal.PageType>) {
        ensureCampaignPlayer()?.start(context, pageTypes)
    }

    fun cancelCountDownCoroutine(context: Context) {
        ensureCampaignPlayer()?.cancelCountDownCoroutine(context)
    }

    fun setOfferCountDownTime(second: Int) {
        // Converts seconds to milliseconds, so 30 becomes 30000.
        ensureCampaignPlayer()?.setOfferCountDownTime(second * 1000L)
    }

    fun hideAll(context: Context) {
        ensureCampaignPlayer()?.hideAll(context)
    }

    private fun ensureCampaignPlayer(): CampaignPlayer? {
        val attributes = getAttributes() ?: return null
        // getInt throws JSONException if element_id is absent.
        val elementId = attributes.getInt("element_id")
        // Players are kept in the map by element id, so later calls reuse the same player instead
        // of building a new one.
        campaignPlayers[elementId]?.let {
            return it
        }

        val config = getConfig(elementId)
        if (config == null) {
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
        // An absent or expired entry becomes an empty string, so both cases return null.
        val attributesCache = cacheStorage.getString(AID_CAMPAIGN_ATTRIBUTES) ?: ""
        if (attributesCache.isEmpty()) {
            return null
        }

        return JSONObject(attributesCache)
    }

    private fun getConfig(elementId: Int): JSONObject? {
        val configCache = cacheStorage.getString(AID_CONFIG_KEY) ?: ""
        if (configCache.isEmpty()) {
            return null
        }

        val configs = JSONObject(configCache)
        // isNull is true both for a missing id and for an explicit JSON null, so either case
        // yields no config.
        if (configs.getJSONObject("campaignObjectsByElementId").isNull(elementId.toString())) {
            return null
        }
        return configs.getJSONObject("campaignObjectsByElementId").getJSONObject(elementId.toString())
    }

    private fun getCampaign(elementId: Int): JSONObject? {
        val campaignCache = cacheStorage.getString(AID_CAMPAIGN_KEY) ?: return null
        if (campaignCache.isEmpty()) {
            return null
        }

        val campaigns = JSONObject(campaignCache)
        if (campaigns.isNull(elementId.toString())) {
            return null
        }
        return campaigns.getJSONObject(elementId.toString())
    }

    companion object {
        @Volatile
        private var INSTANCE: AIDCampaignManager? = null
        /**
         * Only the first call's arguments are used; later callers get the existing instance.
         */
        fun getInstance(cacheStorage: AIDCacheStorage, socket: AIDSocket): AIDCampaignManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AIDCampaignManager(cacheStorage, socket, HashMap()).also { INSTANCE = it }
            }
        }
    }
}
