/*
 * Shared with AiDealTest, which checks the session calls against these same keys.
 */
package com.minevel.aideal

/**
 * Keys of the session entries in CacheStorage.
 */
object Key {
    const val USID = "aiDealUsid"
    const val SID = "aiDealSid"
    const val CAMPAIGN_STATE = "aiDealCampaignState"
}
