/*
 * Robolectric tests that drive a campaign through its life on screen. offer() caches the campaign
 * files, opens an item page and delivers campaign 101 through onCampaignReceived, and the helpers
 * pick the CampaignLayout, its Modal and its BadgeIcon from the views' children. The tests cover
 * the first-offer modal and the badge that follows it, offer length from the config, badge
 * dragging and coupon copying. They also cover the cart page's present view, countdown text per
 * language, offer expiry, the icon download, the control group, and hiding on data-collection or
 * session changes. reinstall replaces the sdk field, so cache always reads the current one.
 */
package com.minevel

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import com.minevel.aideal.CampaignPlayer
import com.minevel.aideal.CampaignState
import com.minevel.aideal.ConfigLang
import com.minevel.aideal.view.BadgeIcon
import com.minevel.aideal.view.CampaignLayout
import com.minevel.aideal.view.CloseButton
import com.minevel.aideal.view.Modal
import com.minevel.service.CampaignService
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CampaignLayoutTest {
    private var sdk = Sdk()
    private val cache get() = sdk.cacheStorage
    private val item = AiDeal.Attributes(pageType = AiDeal.PageType.ITEM)

    /** Forgets everything cached, as a fresh install would. */
    private fun reinstall() {
        // Clearing through the old sdk's cache before building the next one means the new Sdk
        // starts with nothing cached.
        sdk.cacheStorage.clear()
        sdk = Sdk()
    }

    /** Opens an item page and lets a campaign arrive on it, as the service would. */
    private fun offer(couponCode: String? = "AB'C", config: String = resource("config.json")): Activity {
        sdk.cacheCampaignFiles(config)
        val page = page()
        sdk.aiDeal.startLogging(page, item)
        sdk.aiDeal.onCampaignReceived(JSONObject().put("element_id", 101).put("coupon_code", couponCode))
        // idle runs the posted work that shows the campaign, so the layout exists when this
        // returns.
        idle()
        return page
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val Activity.layout get() = campaignLayouts().single()
    private val CampaignLayout.modal get() = children().filterIsInstance<Modal>().single()
    private val CampaignLayout.badge get() = children().filterIsInstance<BadgeIcon>().single()

    /** The host's WebView reports that the campaign page has loaded. */
    private fun Modal.finishLoading() = shadowOf(this).webViewClient.onPageFinished(this, "about:blank")

    /**
     * Brings the campaign to OFFER: the page reports loaded, close is called as the page script
     * would, and idle runs the posted onClose.
     */
    private fun closedOffer(config: String = resource("config.json")): CampaignLayout {
        val layout = offer(config = config).layout
        layout.modal.finishLoading()
        layout.modal.close()
        idle()
        return layout
    }

    @Test
    fun theFirstOfferShowsTheModalAndClosingItShowsTheBadge() {
        val layout = offer().layout
        val modal = layout.modal
        assertEquals(CampaignState.FIRST_OFFER, cache.state)
        // The modal stays GONE until its page reports loaded.
        assertEquals(View.GONE, modal.visibility)
        val html = shadowOf(modal).lastLoadDataWithBaseURL.data
        assertTrue(html.contains(".deal{") && html.contains("10% off for the next hour"))

        modal.finishLoading()
        assertEquals(View.VISIBLE, modal.visibility)
        assertEquals(View.VISIBLE, layout.children().filterIsInstance<CloseButton>().single().visibility)
        // A backdrop alpha of 128, about half of 255, dims the page while the modal shows.
        assertEquals(128, layout.background.alpha)
        // The default coupon AB'C arrives as AB\'C inside single quotes; this injection is the
        // last loadUrl, after the controller script.
        assertEquals("javascript: window.injectCouponCode('AB\\'C')", shadowOf(modal).lastLoadedUrl)

        modal.close()
        idle()
        assertEquals(CampaignState.OFFER, cache.state)
        val endTime = cache.getLong("aiDealOfferEndTime")!!
        // config.json's offer ends about 60 minutes from now, give or take 5 seconds.
        assertTrue(Math.abs(endTime - System.currentTimeMillis() - 60 * 60_000) < 5_000)
        assertEquals(View.GONE, modal.visibility)
        assertEquals(View.VISIBLE, layout.badge.visibility)
        // Remaining time just under 60 minutes shows as 59min, since minutes are rounded down, as
        // 3_725_000 ms giving 62min also shows below.
        assertEquals("59min", layout.badge.text.text.toString())

        // Tapping the badge shows the modal again, and a tap on the backdrop closes it.
        layout.badge.performClick()
        modal.finishLoading()
        assertEquals(View.VISIBLE, modal.visibility)
        layout.performClick()
        assertEquals(View.GONE, modal.visibility)
        assertEquals(View.VISIBLE, layout.badge.visibility)
        assertEquals(CampaignState.OFFER, cache.state)
    }

    @Test
    fun aConfigWithoutVariablesOffersForTwoHours() {
        val config = JSONObject(resource("config.json"))
        config.getJSONObject("campaignObjectsByElementId").getJSONObject("101").remove("variables")
        val layout = offer(config = config.toString()).layout
        assertEquals(CampaignState.FIRST_OFFER, cache.state)
        val endTime = cache.getLong("aiDealOfferEndTime")!!
        // Without variables the offer lasts 120 minutes, twice the 60 that config.json gives.
        assertTrue(Math.abs(endTime - System.currentTimeMillis() - 120 * 60_000) < 5_000)
        layout.modal.finishLoading()
        assertEquals(View.VISIBLE, layout.modal.visibility)
    }

    @Test
    fun theBadgeIsDraggedInsideItsParentAndATapIsAClick() {
        val layout = closedOffer()
        // Measuring and laying out at 1000 by 2000 gives the badge a size and a parent to stay
        // inside.
        layout.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY))
        layout.layout(0, 0, 1000, 2000)
        val badge = layout.badge
        fun touch(action: Int, at: Float) = badge.onTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0))

        touch(MotionEvent.ACTION_DOWN, 100f)
        // A move to 5000,5000 overshoots both edges. The badge is clamped to the parent's size
        // minus its own size and a 10dp margin, so at density 1 it lands at x = 1000 − width − 10.
        touch(MotionEvent.ACTION_MOVE, 5000f)
        touch(MotionEvent.ACTION_UP, 5000f)
        val margin = 10f * RuntimeEnvironment.getApplication().resources.displayMetrics.density
        assertEquals(1000 - badge.width - margin, badge.x, 1f)
        assertEquals(2000 - badge.height - margin, badge.y, 1f)
        assertEquals(View.VISIBLE, badge.visibility)

        // A new badge appears where the last one was dragged.
        val next = page()
        sdk.aiDeal.startLogging(next, item)
        assertEquals(badge.x, next.layout.badge.x)
        assertEquals(badge.y, next.layout.badge.y)

        touch(MotionEvent.ACTION_DOWN, 300f)
        // Down and up at one point count as a tap: the badge hides and the layout becomes
        // clickable, as a backdrop tap needs in order to close the modal.
        touch(MotionEvent.ACTION_UP, 300f)
        assertEquals(View.GONE, badge.visibility)
        assertTrue(layout.isClickable)
    }

    @Test
    fun copyCodeCopiesTheCouponCodeOnlyWhenThereIsOne() {
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        offer(couponCode = "SAVE10").layout.modal.copyCode()
        idle()
        assertEquals("SAVE10", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Coupon Copied to Clipboard", ShadowToast.getTextOfLatestToast())

        clipboard.clearPrimaryClip()
        // reinstall clears the cached campaign, so the second offer starts fresh; with a null
        // coupon, copyCode leaves the clipboard empty.
        reinstall()
        offer(couponCode = null).layout.modal.copyCode()
        idle()
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test
    fun aCartPageAfterTheOfferShowsThePresentView() {
        closedOffer()
        val cart = page()
        sdk.aiDeal.startLogging(cart, AiDeal.Attributes(pageType = AiDeal.PageType.CART))
        // A cart page after the closed offer moves the state to FIRST_PRESENT and loads the
        // present view into the modal.
        assertEquals(CampaignState.FIRST_PRESENT, cache.state)
        val layout = cart.layout
        assertTrue(shadowOf(layout.modal).lastLoadDataWithBaseURL.data.contains("Your coupon is waiting in the cart"))

        layout.modal.close()
        idle()
        assertEquals(CampaignState.PRESENT, cache.state)
        assertEquals(View.VISIBLE, layout.badge.visibility)
        assertEquals("Deal in your cart", layout.badge.text.text.toString())
    }

    @Test
    fun theBadgeTextFollowsCountdownLang() {
        val page = page()
        fun text(lang: String, countDown: Long) =
            BadgeIcon(page, "#000000", null, "", ConfigLang.fromString(lang)).apply { updateCountdown(countDown) }.text.text.toString()
        // 3_725_000 ms is 1 h 2 min 5 s. universal gives hh:mm:ss and drops a zero hours field, so
        // 125_000 ms shows as 02:05. en gives whole minutes, or seconds under a minute, and the
        // language name matches regardless of case, so EN reads as en.
        assertEquals("01:02:05", text("universal", 3_725_000))
        assertEquals("02:05", text("universal", 125_000))
        assertEquals("62min", text("en", 3_725_000))
        assertEquals("45sec", text("EN", 45_000))
        assertEquals("残62分", text("jp", 3_725_000))
        assertEquals("残45秒", text("jp", 45_000))
    }

    @Test
    fun theOfferEndsWhenTimeRunsOutAndOnAConversionPage() {
        val layout = offer().layout
        layout.modal.finishLoading()
        // Set before close; the loop below then advances the main looper one second at a time
        // until the state reaches DISABLED.
        sdk.aiDeal.setOfferCountDownTime(1)
        layout.modal.close()
        idle()
        assertEquals(View.VISIBLE, layout.badge.visibility)
        waitUntil(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            cache.state == CampaignState.DISABLED
        }
        assertEquals(View.GONE, layout.badge.visibility)
        assertEquals(View.GONE, layout.modal.visibility)

        reinstall()
        // With enables_timer false the offer stays OFFER but no badge is shown.
        val noTimer = closedOffer(resource("config.json").replace("\"enables_timer\": true", "\"enables_timer\": false"))
        assertEquals(CampaignState.OFFER, cache.state)
        assertEquals(View.GONE, noTimer.badge.visibility)

        // A CONVERSION page ends the offer at once.
        sdk.aiDeal.startLogging(page(), AiDeal.Attributes(pageType = AiDeal.PageType.CONVERSION))
        assertEquals(CampaignState.DISABLED, cache.state)
    }

    @Test
    fun theBadgeIconIsLoadedFromTheConfig() {
        val service = CampaignService(APIKEY).start()
        try {
            // {{service}} in config.json becomes the running service's address, so the badge icon
            // is fetched from it.
            val badge = closedOffer(resource("config.json").replace("{{service}}", service.address)).badge
            val icon = badge.children().filterIsInstance<ImageView>().single()
            waitUntil {
                // ImageLoader hands responses on in batches, 100 ms apart.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                icon.drawable != null
            }
        } finally {
            service.stop()
        }
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    @Test
    fun aUserInTheControlGroupSeesNothing() {
        // With campaign_control_percent 100 the campaign is still recorded as FIRST_OFFER, but
        // nothing is drawn.
        val page = offer(config = resource("config.json").replace("\"campaign_control_percent\": 0", "\"campaign_control_percent\": 100"))
        assertEquals(CampaignState.FIRST_OFFER, cache.state)
        assertTrue(page.campaignLayouts().isEmpty())

        val player = CampaignPlayer(cache, sdk.socket, JSONObject(), JSONObject(), JSONObject())
        // Over last arguments 0 to 99, a control percent of 0 marks none and 100 marks all. 50
        // marks exactly 50 values, and the same ones again on a second pass.
        assertFalse((0 until 100).any { player.calculateIsControl(7, 0, it) })
        assertTrue((0 until 100).all { player.calculateIsControl(7, 100, it) })
        val half = (0 until 100).filter { player.calculateIsControl(7, 50, it) }
        assertEquals(50, half.size)
        assertEquals(half, (0 until 100).filter { player.calculateIsControl(7, 50, it) })
    }

    @Test
    fun turningCollectionOffOrResettingTheSessionHidesTheCampaign() {
        val page = offer()
        val layout = page.layout
        layout.modal.finishLoading()
        sdk.aiDeal.setDataCollection(false)
        // Turning collection off hides the shown modal at once.
        assertEquals(View.GONE, layout.modal.visibility)

        sdk.aiDeal.setDataCollection(true)
        sdk.aiDeal.startLogging(page, item)
        // After re-enabling, startLogging on the same page shows the badge again.
        assertEquals(View.VISIBLE, layout.badge.visibility)
        sdk.aiDeal.resetSessionState()
        assertEquals(View.GONE, layout.badge.visibility)
        assertEquals(CampaignState.DEFAULT, cache.state)
    }
}
