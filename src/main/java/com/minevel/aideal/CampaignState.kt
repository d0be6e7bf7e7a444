/*
 * Steps a campaign passes through in CampaignPlayer; DISABLED is final.
 */
package com.minevel.aideal

enum class CampaignState {
    DEFAULT,
    READY,
    FIRST_OFFER,
    OFFER,
    FIRST_PRESENT,
    PRESENT,
    DISABLED,
}
