package com.minevel

import android.content.Context
import com.minevel.aideal.CacheStorage
import com.minevel.aideal.CampaignState
import com.minevel.aideal.Key
import com.minevel.aideal.RollbarExceptionHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AiDealTest {
    private val item = AiDeal.Attributes(pageType = AiDeal.PageType.ITEM)

    @Test
    fun manifestSetsDataCollectionAndASavedChoiceOverridesIt() {
        fun records(manifest: Boolean, saved: Boolean?): Boolean {
            val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("aiDeal", Context.MODE_PRIVATE)
            preferences.edit().clear().commit()
            saved?.let { CacheStorage(preferences).put("aprDataCollection", it) }
            val sdk = Sdk(manifestCollection = manifest)
            val page = page()
            sdk.aiDeal.startLogging(page, item)
            val recorded = sdk.cacheStorage.getInt("aiDealCurrentPage") == page.hashCode()
            sdk.aiDeal.stopLogging(page)
            return recorded
        }
        assertTrue(records(manifest = true, saved = null))
        assertFalse(records(manifest = true, saved = false))
        assertFalse(records(manifest = false, saved = null))
        assertTrue(records(manifest = false, saved = true))
    }

    @Test
    fun setDataCollectionFalseIsSavedAndStopsLogging() {
        val sdk = Sdk()
        sdk.aiDeal.setDataCollection(false)

        assertEquals(false, sdk.cacheStorage.getBoolean("aprDataCollection"))
        sdk.aiDeal.startLogging(page(), item)
        assertNull(sdk.cacheStorage.getInt("aiDealCurrentPage"))
    }

    @Test
    fun setSessionExtendTimeRenewsOnlyThePresentSessionKeys() {
        val sdk = Sdk()
        sdk.cacheStorage.put(Key.USID, "usid-1")
        sdk.cacheStorage.state = CampaignState.OFFER

        sdk.aiDeal.setSessionExtendTime(10)

        val preferences = sdk.app.getSharedPreferences("aiDeal", Context.MODE_PRIVATE)
        val expireAt = JSONObject(preferences.getString(Key.USID, null)!!).getLong("expireAt")
        assertTrue(expireAt <= System.currentTimeMillis() + 10_000)
        assertEquals("usid-1", sdk.cacheStorage.getString(Key.USID))
        assertEquals(CampaignState.OFFER, sdk.cacheStorage.state)
        assertFalse(preferences.contains(Key.SID))
    }

    @Test
    fun resetSessionStateClearsTheSessionKeysOnly() {
        val sdk = Sdk()
        val page = page()
        sdk.aiDeal.startLogging(page, item)
        sdk.cacheStorage.put("aiDealUuid", "uuid-1")
        sdk.cacheStorage.put(Key.USID, "usid-1")
        sdk.cacheStorage.put(Key.SID, "sid-1")
        sdk.cacheStorage.state = CampaignState.OFFER

        sdk.aiDeal.resetSessionState()

        assertNull(sdk.cacheStorage.getString(Key.USID))
        assertNull(sdk.cacheStorage.getString(Key.SID))
        assertEquals(CampaignState.DEFAULT, sdk.cacheStorage.state)
        assertEquals("uuid-1", sdk.cacheStorage.getString("aiDealUuid"))
        sdk.aiDeal.stopLogging(page)
    }

    @Test
    fun pageTypeAndPageTypesTogetherAreRefused() {
        val sdk = Sdk()
        val page = page()
        val both = AiDeal.Attributes(pageType = AiDeal.PageType.ITEM, pageTypes = arrayListOf(AiDeal.PageType.CART))
        try {
            sdk.aiDeal.startLogging(page, both)
            throw AssertionError("expected IllegalArgumentException")
        } catch (expected: IllegalArgumentException) {
        }
        // An empty pageTypes counts as unset.
        sdk.aiDeal.startLogging(page, AiDeal.Attributes(pageType = AiDeal.PageType.ITEM, pageTypes = arrayListOf()))
        assertNotNull(sdk.cacheStorage.getInt("aiDealCurrentPage"))
        sdk.aiDeal.stopLogging(page)
    }

    @Test
    fun publicConfigureInstallsTheCrashReporter() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            AiDeal.getInstance().configure(RuntimeEnvironment.getApplication(), APIKEY)
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() is RollbarExceptionHandler)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
