/*
 * Runs the SDK against a local CampaignService over real HTTP and Socket.IO, then reads back what
 * the service recorded and what the cache and activities show. Each test gets a fresh service and
 * an Sdk pointed at it; startPage starts logging and blocks until the service has an init and the
 * cache a sid, and behaviorRows unpacks one user_behavior batch into rows. Timing rules are driven
 * through the Sdk's TestClock, while waitUntil lets network and main-thread work finish.
 */
package com.minevel

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ListView
import com.minevel.aideal.CampaignState
import com.minevel.service.CampaignService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /**
     * JUnit makes a new instance per test, so every test starts its own service on fresh ports,
     * and stop shuts it down.
     */
    private val service = CampaignService(APIKEY).start()
    private val sdk = Sdk(service = service)
    private val cache = sdk.cacheStorage
    private val item = AiDeal.Attributes(pageType = AiDeal.PageType.ITEM)
    private val cart = AiDeal.Attributes(pageType = AiDeal.PageType.CART)

    @After
    fun stop() {
        service.stop()
    }

    private fun startPage(page: Activity, attributes: AiDeal.Attributes, view: View? = null) {
        // Counting first means the wait needs a new init, so a second call on the same page does
        // not return on the first one's event.
        val inits = service.events("init").size
        sdk.aiDeal.startLogging(page, view, attributes)
        waitUntil { service.events("init").size > inits && cache.getString("aiDealSid") != null }
    }

    private fun behaviorRows(batch: Int): List<JSONArray> {
        // Batch 0 is the first user_behavior event; batch 1 waits for a second one.
        waitUntil { service.events("user_behavior").size > batch }
        val rows = JSONArray(service.events("user_behavior")[batch])
        // Each payload is an array of strings, each of them a JSON array row, so each row string
        // is parsed again.
        return (0 until rows.length()).map { JSONArray(rows.getString(it)) }
    }

    @Test
    fun startLoggingFetchesTheFilesAndSendsInit() {
        val page = page()
        startPage(page, AiDeal.Attributes(pageTypes = arrayListOf(AiDeal.PageType.ITEM, AiDeal.PageType.TOP),
            loggedIn = true, itemPrice = 12.5f, cartPrice = 30f))
        waitUntil { cache.getString("aiDealConfig") != null && cache.getString("aiDealCampaign") != null }

        val init = JSONObject(service.events("init")[0])
        assertEquals("app", init.getString("device"))
        assertEquals("""["item","top"]""", init.getJSONArray("page_types").toString())
        assertTrue(init.getBoolean("is_login"))
        assertEquals(12.5, init.getDouble("item_price"), 0.0)
        assertEquals(30.0, init.getDouble("cart_price"), 0.0)
        // The first init comes from an empty cache, so it carries no uuid.
        assertFalse(init.has("uuid"))
        assertTrue(JSONObject(cache.getString("aiDealConfig")!!).has("campaignObjectsByElementId"))

        startPage(page(), item)
        // The second page's init sends back the ids that answering the first one put in the cache.
        val second = JSONObject(service.events("init")[1])
        assertEquals(cache.getString("aiDealUuid"), second.getString("uuid"))
        assertEquals(cache.getString("aiDealUsid"), second.getString("usid"))
        assertEquals(cache.getString("aiDealSid"), second.getString("sid"))

        // A page that is no longer the current one sends no sid.
        cache.put("aiDealCurrentPage", -1)
        // Calling onConnect directly sends one more init without starting a page.
        sdk.aiDeal.onConnect()
        waitUntil { service.events("init").size == 3 }
        assertFalse(JSONObject(service.events("init")[2]).has("sid"))
    }

    @Test
    fun aCampaignOnAnItemPageIsOfferedAndOnACartPageWaits() {
        val cartPage = page()
        startPage(cartPage, cart)
        waitUntil { cache.getString("aiDealConfig") != null && cache.getString("aiDealCampaign") != null }
        // The waits above put this offer after both the config and the campaign are cached.
        service.sendCampaign(101, "SAVE10")
        waitUntil { cache.state == CampaignState.READY }
        assertEquals(101, JSONObject(service.events("campaign_receive")[0]).getInt("element_id"))
        assertEquals("SAVE10", JSONObject(cache.getString("aiDealCampaignAttributes")!!).getString("coupon_code"))
        // Received on a cart page, the campaign becomes READY but shows no layout.
        assertTrue(cartPage.campaignLayouts().isEmpty())

        val itemPage = page()
        startPage(itemPage, item)
        // Checked right after startPage returns: an item page has already moved a READY campaign
        // to FIRST_OFFER.
        assertEquals(CampaignState.FIRST_OFFER, cache.state)
        waitUntil { service.events("save_campaign").isNotEmpty() }
        assertFalse(JSONObject(service.events("save_campaign")[0]).getBoolean("is_control"))
        assertEquals(1, itemPage.campaignLayouts().size)
    }

    @Test
    fun aCampaignLaterThan180SecondsAfterStartLoggingIsIgnored() {
        startPage(page(), item)
        // 181 000 ms is one second past the 180-second limit from the startLogging call.
        sdk.clock.now += 181_000
        service.sendCampaign(101, "SAVE10")
        waitUntil { service.events("campaign_receive").isNotEmpty() }
        // campaign_receive shows the SDK got the offer; the pause and idle give any resulting
        // main-thread work time to run before the state is checked.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CampaignState.DEFAULT, cache.state)
    }

    @Test
    fun conversionsAreSentWhileCollectionIsOn() {
        val page = page()
        startPage(page, item)
        sdk.aiDeal.setDataCollection(false)
        // Logged while collection is off; single() below shows it was never sent.
        sdk.aiDeal.log(AiDeal.Conversion(id = "while-off"))
        sdk.aiDeal.setDataCollection(true)
        // Turning collection back on and starting the page again sends a new init before the next
        // conversion.
        startPage(page, item)
        sdk.aiDeal.log(AiDeal.Conversion(
            id = "order-1", couponCodes = arrayListOf("SAVE10"), totalQuantity = 3, totalPrice = 42.0,
            items = arrayListOf(AiDeal.ConversionItem("a", price = 10.0, quantity = 1), AiDeal.ConversionItem("b", quantity = 2))
        ))
        waitUntil { service.events("conversion").isNotEmpty() }

        val conversion = JSONObject(service.events("conversion").single())
        assertEquals("order-1", conversion.getString("id"))
        assertEquals("""["SAVE10"]""", conversion.getJSONArray("coupon_codes").toString())
        // totalQuantity goes out as item_count, totalPrice as price, and each item's quantity as
        // count.
        assertEquals(3, conversion.getInt("item_count"))
        assertEquals(42.0, conversion.getDouble("price"), 0.0)
        assertEquals(2, conversion.getJSONArray("items").getJSONObject(1).getInt("count"))
    }

    @Test
    fun listViewScrollsAndVisibilityChangesReachTheService() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val list = ListView(controller.get())
        list.adapter = object : BaseAdapter() {
            override fun getCount() = 50
            override fun getItem(position: Int) = position
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
                convertView ?: View(parent.context).apply { layoutParams = AbsListView.LayoutParams(MATCH_PARENT, 100) }
        }
        controller.get().setContentView(list)
        // Idles once so the list lays out its rows before logging starts.
        shadowOf(Looper.getMainLooper()).idle()
        startPage(controller.get(), item, list)

        // A list moves its rows and leaves its own scrollY at 0.
        list.scrollListBy(250)
        list.scrollListBy(20) // within 50 ms: dropped
        // Stopping the page yields the hidden row and sends the first batch with both rows.
        controller.pause().stop()
        val hidden = behaviorRows(0)
        // Column 6 holds the scroll position, 250 in both rows: the visibility row records where
        // the list then stood.
        assertEquals(listOf(250, 250), hidden.map { it.getInt(6) })
        // Column 3 is the full content height: 50 rows of 100 px, each counted with its divider.
        assertEquals(50 * (100 + list.dividerHeight), hidden[0].getInt(3))
        assertEquals(listOf("scroll", "visibility"), hidden.map { it.getJSONObject(1).keys().next() })
        assertEquals("hidden", hidden[1].getString(2))

        controller.start()
        // Starting again sends a batch holding just the visible row.
        assertEquals("visible", behaviorRows(1).single().getString(2))

        sdk.aiDeal.stopLogging(controller.get())
        // stopLogging ends the socket connection, which the service sees as no clients.
        waitUntil { service.connectedClients() == 0 }
    }

    @Test
    fun recyclerViewScrollsAreDebounced() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val recycler = RecyclerView(controller.get())
        startPage(controller.get(), item, recycler)

        recycler.scrollTo(0, 10) // a new listener's first callback: dropped
        recycler.scrollTo(0, 30)
        recycler.scrollTo(0, 40) // within 50 ms: dropped
        // 60 ms passes the 50 ms window, so the scroll to 70 is kept.
        sdk.clock.now += 60
        recycler.scrollTo(0, 70)
        controller.pause().stop()

        val rows = behaviorRows(0).filter { it.getJSONObject(1).has("scroll") }
        assertEquals(listOf(30, 70), rows.map { it.getInt(6) })
        // The dropped 40 does not count: diffY is measured from the last kept row, 70 − 30 = 40.
        assertEquals(40, rows[1].getInt(8)) // diffY
    }

    @Test
    fun anUncaughtExceptionIsReportedAndHandedOn() {
        val handedOn = ArrayList<Throwable>()
        // The handler in place before is put back in finally, so later tests keep their own.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, throwable -> handedOn.add(throwable) }
        try {
            // Built after the recording handler is set; the last assertion expects that handler to
            // receive the throwable too.
            val sdk = Sdk(service = service)
            sdk.cacheStorage.put("aiDealUuid", "uuid-1")
            // A plain thread's uncaught exception goes to the default handler; join waits until it
            // has run.
            Thread { throw IllegalStateException("boom") }.apply { start() }.join()

            waitUntil { service.crashReports().isNotEmpty() }
            val report = JSONObject(service.crashReports().single())
            assertEquals(APIKEY, report.getString("apikey"))
            assertEquals("uuid-1", report.getString("uuid"))
            assertEquals("com.minevel.aideal", report.getString("package_name"))
            val exception = report.getJSONObject("trace").getJSONObject("exception")
            assertEquals("java.lang.IllegalStateException", exception.getString("class"))
            assertEquals("boom", exception.getString("message"))
            assertTrue(report.getJSONObject("trace").getJSONArray("frames").length() > 0)
            assertEquals("boom", handedOn.single().message)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
