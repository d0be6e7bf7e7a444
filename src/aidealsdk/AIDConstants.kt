/*
 * Shared values: cache lifetimes, timing values, preference keys, event names and the sizes of the
 * badge and close button.
 */
package com.minevel.aidealsdk

/**
 * Lifetimes in seconds: 31536000 is 365 days and 7200 is two hours.
 */
internal const val AID_USER_MAX_AGE = 31536000
internal const val AID_SESSION_MAX_AGE = 7200

/**
 * Unlike the rest, this constant is public, so it is visible outside the module.
 */
const val CAMPAIGN_RECEIVE_DURATION = 180000


internal const val LOG_USER_BEHAVIOR_INTERVAL = 50L
internal const val SEND_USER_BEHAVIOR_INTERVAL = 3000L
internal const val DEFAULT_COUNT_DOWN_TIME = 120L

/**
 * Preference keys in the cache storage; the usid, sid and campaign-state keys are the ones that
 * setSessionExpires and resetSession act on together.
 */
internal const val AID_UUID_KEY = "aiDealUuid"
internal const val AID_USID_KEY = "aiDealUsid"
internal const val AID_SID_KEY = "aiDealSid"
internal const val AID_CURRENT_PAGE_KEY = "aiDealCurrentPage"
internal const val AID_CAMPAIGN_STATE_KEY = "aiDealCampaignState"
internal const val AID_CAMPAIGN_ATTRIBUTES = "aiDealCampaignAttributes"
internal const val AID_CONFIG_KEY = "aiDealConfig"
internal const val AID_CAMPAIGN_KEY = "aiDealCampaign"
internal const val AID_OFFER_END_TIME_KEY = "aiDealOfferEndTime"
internal const val AID_RANDOM_NUMBER_KEY = "aiDealAppRdNum"
internal const val APR_DATA_COLLECTION_ENABLED_KEY = "aprDataCollection"


/**
 * Event names.
 */
internal const val INIT_EVENT = "init"
internal const val RECEIVE_CAMPAIGN_EVENT = "ReceiveCampaign"
internal const val CAMPAIGN_RECEIVE_EVENT = "campaign_receive"
internal const val SAVE_CAMPAIGN_EVENT = "save_campaign"
internal const val CONVERSION_EVENT = "conversion"
internal const val USER_BEHAVIOR_EVENT = "user_behavior"

internal const val DEVICE = "app"

internal const val DEFAULT_CONTEXT_HASH = -1

internal const val AID_BADGE_SIZE = 60
internal const val AID_CLOSE_BUTTON_SIZE = 36
