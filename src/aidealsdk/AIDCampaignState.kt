/*
 * Stages of campaign progress, stored by name in the cache storage.
 */
package com.minevel.aidealsdk

internal enum class AIDCampaignState {
    DEFAULT,
    READY,
    FIRST_OFFER,
    OFFER,
    FIRST_PRESENT,
    PRESENT,
    DISABLED
}
