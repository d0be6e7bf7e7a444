/*
 * Robolectric tests of the AiDeal entry points, each building its own Sdk and pages from page().
 * One checks how the manifest flag and a saved aprDataCollection choice decide whether
 * startLogging records the page. Others check which cached keys the session calls renew or clear,
 * and that a campaign arriving as its page stops is dropped. Further tests cover behavior recorded
 * during a send waiting for the next batch, a repeated startLogging wrapping a window once, and
 * conflicting page types being refused. The last checks that the public configure installs the
 * crash handler.
 */
package com.minevel

import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.Window
import com.minevel.aideal.BehaviorLogger
import com.minevel.aideal.CacheStorage
import com.minevel.aideal.CampaignState
import com.minevel.aideal.Key
import com.minevel.aideal.RollbarExceptionHandler
import com.minevel.aideal.SocketClient
import com.minevel.aideal.WindowCallback
import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONArray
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiDealTest {
    private val item = AiDeal.Attributes(pageType = AiDeal.PageType.ITEM)

    @Test
    fun manifestSetsDataCollectionAndASavedChoiceOverridesIt() {
        // Clears the shared preferences and saves the choice when one is given. It then reports
        // whether startLogging stored this page's hash under aiDealCurrentPage, which happens only
        // while collection is on.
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
        // A saved choice wins over the manifest both ways; with none saved, the manifest flag
        // decides.
        assertTrue(records(manifest = true, saved = null))
        assertFalse(records(manifest = true, saved = false))
        assertFalse(records(manifest = false, saved = null))
        assertTrue(records(manifest = false, saved = true))
    }

    @Test
    fun setDataCollectionFalseIsSavedAndStopsLogging() {
        val sdk = Sdk()
        sdk.aiDeal.setDataCollection(false)

        // The choice is written to cache even before any page is logged, and startLogging then
        // records nothing.
        assertEquals(false, sdk.cacheStorage.getBoolean("aprDataCollection"))
        sdk.aiDeal.startLogging(page(), item)
        assertNull(sdk.cacheStorage.getInt("aiDealCurrentPage"))
    }

    @Test
    fun setSessionExtendTimeRenewsOnlyThePresentSessionKeys() {
        val sdk = Sdk()
        sdk.cacheStorage.put(Key.USID, "usid-1")
        sdk.cacheStorage.state = CampaignState.OFFER

        // The renewed expireAt in the USID entry's stored JSON must be no later than now plus
        // 10_000 ms. The value and the OFFER state are kept, and the absent SID entry is not
        // created.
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
        // No page is being logged any more: the session is reset all the same.
        sdk.aiDeal.stopLogging(page)
        sdk.cacheStorage.put("aiDealUuid", "uuid-1")
        sdk.cacheStorage.put(Key.USID, "usid-1")
        sdk.cacheStorage.put(Key.SID, "sid-1")
        sdk.cacheStorage.state = CampaignState.OFFER

        sdk.aiDeal.resetSessionState()

        assertNull(sdk.cacheStorage.getString(Key.USID))
        assertNull(sdk.cacheStorage.getString(Key.SID))
        // The state goes back to DEFAULT, while aiDealUuid, not a session key, survives.
        assertEquals(CampaignState.DEFAULT, sdk.cacheStorage.state)
        assertEquals("uuid-1", sdk.cacheStorage.getString("aiDealUuid"))
    }

    @Test
    fun aCampaignThatArrivesAsThePageStopsIsDropped() {
        val sdk = Sdk()
        sdk.cacheCampaignFiles()
        val page = page()
        sdk.aiDeal.startLogging(page, item)
        sdk.aiDeal.onCampaignReceived(JSONObject().put("element_id", 101))
        sdk.aiDeal.stopLogging(page)
        // Idling after stopLogging runs whatever onCampaignReceived queued; the campaign must
        // still leave the state at DEFAULT.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CampaignState.DEFAULT, sdk.cacheStorage.state)
    }

    @Test
    fun aScrollDuringASendIsSentInTheNextBatch() {
        val clock = TestClock()
        val batches = ArrayList<JSONArray>()
        lateinit var logger: BehaviorLogger
        lateinit var scrolling: Thread
        // The Socket subclass records each emit's first argument as a batch. During each emit it
        // starts a scroll on another thread, advancing the clock by 100 ms. join(300) lets emit
        // return after at most 300 ms even if that scroll has to wait for the send.
        val socket = SocketClient(object : Socket(Manager(), "/", null) {
            override fun emit(event: String, vararg args: Any?): Emitter {
                batches.add(JSONArray(args[0].toString()))
                // The page scrolls while the batch is being handed to the socket.
                scrolling = Thread { clock.now += 100; logger.scroll(2000, 500, 300) }.apply { start(); join(300) }
                return this
            }
        })
        logger = BehaviorLogger(clock, socket)
        logger.scroll(2000, 500, 200)
        // The first send must carry only scrollY 200; the scroll made inside emit has to arrive in
        // the second batch.
        logger.send()
        scrolling.join()
        logger.send()
        // Each batch entry is a JSON array string whose index 6 holds the scroll's third argument,
        // as the expected 200 and 300 show.
        val scrollYs = batches.map { batch -> (0 until batch.length()).map { JSONArray(batch.getString(it)).getInt(6) } }
        assertEquals(listOf(listOf(200), listOf(300)), scrollYs)
    }

    @Test
    fun startLoggingAgainOnAPageWrapsItsWindowOnce() {
        val sdk = Sdk()
        val page = page()
        var wrappers = 0
        // Window.Callback by page passes everything to the Activity. dispatchTouchEvent counts the
        // WindowCallback.dispatchTouchEvent frames on the stack, one per wrapper the SDK placed
        // around this callback.
        page.window.callback = object : Window.Callback by page {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                wrappers = Thread.currentThread().stackTrace.count {
                    it.className == WindowCallback::class.java.name && it.methodName == "dispatchTouchEvent"
                }
                return page.dispatchTouchEvent(event)
            }
        }
        sdk.aiDeal.startLogging(page, item)
        sdk.aiDeal.startLogging(page, item)
        // The touch enters through the outermost callback, so every wrapper's frame is on the
        // stack when the inner one counts.
        page.window.callback.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(1, wrappers)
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
            // Restoring the earlier handler keeps this test's crash handler out of the other tests
            // in the same JVM.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
