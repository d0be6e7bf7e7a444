// The README's example: an app's part, run under Robolectric against the stand-in campaign service
// (stubs/service). Start it with: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
package com.minevel.example

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.minevel.AiDeal
import com.minevel.aideal.ActivityHandler
import com.minevel.aideal.BehaviorLogger
import com.minevel.aideal.CacheStorage
import com.minevel.aideal.CampaignManager
import com.minevel.aideal.ManifestReader
import com.minevel.aideal.RequestManager
import com.minevel.aideal.RollbarExceptionHandler
import com.minevel.aideal.SocketClient
import com.minevel.aideal.SystemTimer
import com.minevel.aideal.view.CampaignLayout
import com.minevel.aideal.view.Modal
import com.minevel.service.CampaignService
import io.socket.client.IO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs one scripted session end to end: it configures the AiDeal singleton against a local
 * CampaignService, opens an item page, receives and closes a campaign modal, opens a cart page,
 * logs a conversion, then prints every event the service recorded.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * The same key has to reach both the service and configure, because the service only answers
     * socket events on the namespace named by this key and only serves config.json and
     * campaign.json under this key's path.
     */
    private val apikey = "example-key"

    @Test
    fun run() {
        // start() binds HTTP and Socket.IO to ports picked at run time, so socketUrl and
        // urlRewriter are only usable after this call.
        val service = CampaignService(apikey).start()
        val app = RuntimeEnvironment.getApplication()
        val cacheStorage = CacheStorage(app.getSharedPreferences("aiDeal", Context.MODE_PRIVATE))
        // The rewriter sends every https request the SDK makes, whatever its host, to the
        // service's local HTTP port.
        val requestManager = RequestManager(Volley.newRequestQueue(app, HurlStack(service.urlRewriter)))
        // forceNew makes the Socket.IO client open its own connection instead of reusing a cached
        // manager for the same URL.
        val socket = SocketClient(IO.socket(service.socketUrl, IO.Options().apply { forceNew = true }))
        val behaviorLogger = BehaviorLogger(SystemTimer.getInstance(), socket)
        val aiDeal = AiDeal.getInstance()
        aiDeal.configure(
            cacheStorage, requestManager, socket, behaviorLogger, ActivityHandler(behaviorLogger),
            CampaignManager(cacheStorage, socket, hashMapOf()),
            RollbarExceptionHandler(app, apikey, cacheStorage, requestManager),
            ManifestReader.getInstance(app), app, apikey
        )

        val itemPage = Robolectric.buildActivity(Activity::class.java).setup().get()
        aiDeal.startLogging(itemPage, AiDeal.Attributes(pageType = AiDeal.PageType.ITEM, itemPrice = 12.5f))
        // The service only acks init with uuid, usid and sid once it has the init event, so both
        // conditions are awaited before any campaign is sent.
        waitFor { cacheStorage.getString("aiDealCampaign") != null && service.events("init").isNotEmpty() }

        // The campaign is broadcast only to clients that are already connected, which is why this
        // step comes after the wait for init.
        service.sendCampaign(101, "SAVE10")
        waitFor { layout(itemPage) != null }
        val modal = children(layout(itemPage)!!).filterIsInstance<Modal>().single()
        // The host's WebView calls this once the campaign page has loaded.
        shadowOf(modal).webViewClient.onPageFinished(modal, "about:blank")
        println("Item page, campaign ${cacheStorage.state}:")
        printScreen(itemPage)

        modal.close()
        // waitFor fails the test with "timed out" if the cached state's name is not OFFER within
        // 10 seconds of closing the modal.
        waitFor { cacheStorage.state.name == "OFFER" }
        println("Modal closed, campaign ${cacheStorage.state}:")
        printScreen(itemPage)

        val cartPage = Robolectric.buildActivity(Activity::class.java).setup().get()
        aiDeal.startLogging(cartPage, AiDeal.Attributes(pageType = AiDeal.PageType.CART, cartPrice = 25.0f))
        // Both pages send an init, so the cart page's init is the second one; the condition asks
        // for exactly two.
        waitFor { service.events("init").size == 2 }
        // There is no wait for the layout here: the !! throws if no CampaignLayout is attached to
        // the cart page when this line runs.
        val presentModal = children(layout(cartPage)!!).filterIsInstance<Modal>().single()
        shadowOf(presentModal).webViewClient.onPageFinished(presentModal, "about:blank")
        println("Cart page, campaign ${cacheStorage.state}:")
        printScreen(cartPage)
        // The two items at 12.5 each give totalQuantity 2 and totalPrice 25.0, the same as the
        // cartPrice logged for this page.
        aiDeal.log(AiDeal.Conversion(
            id = "order-1", couponCodes = arrayListOf("SAVE10"), totalQuantity = 2, totalPrice = 25.0,
            items = arrayListOf(AiDeal.ConversionItem("sku-1", "Mug", price = 12.5, quantity = 1),
                AiDeal.ConversionItem("sku-2", "Cup", price = 12.5, quantity = 1))
        ))
        waitFor { service.events("conversion").isNotEmpty() }
        aiDeal.stopLogging(cartPage)

        println("Events the service received:")
        service.allEvents().forEach { (name, payload) -> println("  $name $payload") }
        service.stop()
    }

    /**
     * Looks only at the direct children of the content view and returns null when none of them is
     * a CampaignLayout.
     */
    private fun layout(page: Activity) =
        children(page.findViewById(android.R.id.content)!!).filterIsInstance<CampaignLayout>().firstOrNull()

    /**
     * Lists only the direct children of the group, in index order; there is no recursion.
     */
    private fun children(group: ViewGroup) = (0 until group.childCount).map { group.getChildAt(it) }

    private fun printScreen(page: Activity) {
        // A visible ViewGroup that is not a Modal must hold exactly one TextView, or single()
        // throws.
        children(layout(page)!!).filter { it.visibility == View.VISIBLE }.forEach { view ->
            when (view) {
                is Modal -> println("  modal: ${shadowOf(view).lastLoadDataWithBaseURL.data.substringAfter("<body>")}")
                is ViewGroup -> println("  badge: ${children(view).filterIsInstance<TextView>().single().text}")
                else -> println("  ${view.javaClass.simpleName}")
            }
        }
    }

    /**
     * Polls for at most 10 seconds. If the condition is already true on the first check, the loop
     * never runs and check passes at once.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Runs the tasks already posted to the main looper, so UI work the SDK queued can take
            // place while this thread waits.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        check(condition()) { "timed out" }
    }
}
