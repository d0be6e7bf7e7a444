/*
 * Keeps a single object that ties the logging of each screen to a socket session and to campaign
 * display. configure wires the helpers and reads the stored consent flag, and it must run before
 * any method that touches the lateinit fields. startLogging records the current page: its context,
 * page types, prices and start time, plus its hash in the cache. It then downloads config and
 * campaign JSON, reconnects the socket and installs a window callback. The socket callbacks trade
 * uuid, usid and sid through the cache and pass campaigns to the main thread. stopLogging clears
 * that state only for the page whose hash is still stored.
 */
package com.minevel

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.minevel.aideal.ActivityHandler
import com.minevel.aideal.BehaviorLogger
import com.minevel.aideal.CacheStorage
import com.minevel.aideal.CampaignManager
import com.minevel.aideal.ManifestReader
import com.minevel.aideal.RequestManager
import com.minevel.aideal.RollbarExceptionHandler
import com.minevel.aideal.SocketClient
import com.minevel.aideal.SystemTimer
import com.minevel.aideal.WindowCallback
import com.minevel.aideal.ext.getWindow
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class AiDeal(private val systemTimer: SystemTimer) : SocketClient.Listener {
    /**
     * Time, from systemTimer, when the current page began logging; onReceive uses it to ignore
     * campaigns that arrive more than 180 seconds later.
     */
    private var contextStartAt: Long? = null
    /**
     * Held weakly, so this long-lived singleton does not keep a finished screen alive; every
     * reader must handle get() returning null.
     */
    private var contextReference: WeakReference<Context>? = null
    private lateinit var apikey: String
    /**
     * A null value means no page is being logged, and onConnect and onReceive then do nothing;
     * startLogging always sets a list, which may be empty.
     */
    private var pageTypes: ArrayList<PageType>? = null
    private var loggedIn: Boolean? = null
    private var itemPrice: Float? = null
    private var cartPrice: Float? = null

    private lateinit var cacheStorage: CacheStorage
    private lateinit var requestManager: RequestManager
    private lateinit var socket: SocketClient
    private lateinit var behaviorLogger: BehaviorLogger
    private lateinit var activityHandler: ActivityHandler
    private lateinit var campaignManager: CampaignManager

    private lateinit var manifestReader: ManifestReader

    /**
     * Created on first use in onReceive and reused after that.
     */
    private var mainHandler: Handler? = null

    /**
     * Gates startLogging, stopLogging, log and onReceive; set from the stored flag and the
     * manifest in configure, and changed by setDataCollection.
     */
    private var dataCollectionEnabled = false

    override fun onConnect() {
        if (pageTypes == null) {
            return
        }
        // If the screen has already been collected, no init is sent for this connection.
        val context = contextReference?.get() ?: return
        val uuid = cacheStorage.getString("aiDealUuid")
        val usid = cacheStorage.getString("aiDealUsid")
        var sid: String? = null
        val contextHashCode = context.hashCode()
        val currentHashCode = cacheStorage.getInt("aiDealCurrentPage")
        // The stored session id is reused only for the page that is currently logged
        if (currentHashCode != null && contextHashCode == currentHashCode) {
            sid = cacheStorage.getString("aiDealSid")
        }
        // The !! relies on the null check of pageTypes at the top of this method.
        socket.sendInit(uuid, usid, sid, pageTypes!!, loggedIn, itemPrice, cartPrice, this)
    }

    override fun onReply(reply: JSONObject) {
        // Each of the three keys must be present and hold a string, otherwise the get or the cast
        // throws.
        val uuid = reply["uuid"] as String
        Log.d("AIDConnectivity / UUID ", uuid)
        val usid = reply["usid"] as String
        Log.d("AIDConnectivity / USID", usid)
        val sid = reply["sid"] as String
        Log.d("AIDConnectivity / SID", sid)

        // The uuid is kept for 365 days (31,536,000 seconds); usid and sid are stored with no
        // explicit lifetime.
        cacheStorage.put("aiDealUuid", uuid, TimeUnit.DAYS.toSeconds(365).toInt())
        cacheStorage.put("aiDealUsid", usid)
        cacheStorage.put("aiDealSid", sid)
    }

    override fun onReceive(attributes: JSONObject) {
        if (!dataCollectionEnabled) return

        if (pageTypes == null) return

        val contextRealStartAt = contextStartAt ?: return

        // Example: a page started at 1,000,000 ms and checked at 1,200,000 ms gives 1,000,000 <
        // 1,020,000, so the campaign is dropped.
        if (contextRealStartAt < systemTimer.getTimeInMillis() - TimeUnit.SECONDS.toMillis(180)) return

        if (mainHandler == null) {
            mainHandler = Handler(Looper.getMainLooper())
        }
        // The campaign is shown on the main looper, because onReceive may be called from the
        // socket's thread. A stopLogging that runs before the task drops the campaign.
        mainHandler!!.post {
            campaignManager.onCampaignReceived(
                contextReference,
                pageTypes ?: return@post,
                attributes
            )
        }
    }

    /**
     * Gets each helper from its getInstance factory, then hands them all to the internal overload,
     * where the real setup happens.
     */
    fun configure(application: Application, apikey: String) {
        val cacheStorage = CacheStorage.getInstance(application)
        val requestManager = RequestManager.getInstance(application)
        val socket = SocketClient.getInstance(apikey)
        val behaviorLogger = BehaviorLogger.getInstance(socket)
        val activityHandler = ActivityHandler.getInstance(behaviorLogger)
        val campaignManager = CampaignManager.getInstance(cacheStorage, socket)
        val exceptionHandler = RollbarExceptionHandler(application, apikey, cacheStorage, requestManager)
        val manifestReader = ManifestReader.getInstance(application)

        configure(cacheStorage, requestManager, socket, behaviorLogger, activityHandler, campaignManager, exceptionHandler, manifestReader, application, apikey)
    }

    internal fun configure(
        cacheStorage: CacheStorage,
        requestManager: RequestManager,
        socket: SocketClient,
        behaviorLogger: BehaviorLogger,
        activityHandler: ActivityHandler,
        campaignManager: CampaignManager,
        exceptionHandler: Thread.UncaughtExceptionHandler,
        manifestReader: ManifestReader,
        application: Application,
        apikey: String
    ) {
        this.cacheStorage = cacheStorage
        this.requestManager = requestManager
        this.socket = socket
        this.behaviorLogger = behaviorLogger
        this.activityHandler = activityHandler
        this.campaignManager = campaignManager
        this.manifestReader = manifestReader
        this.apikey = apikey

        // Must run after cacheStorage and manifestReader are assigned, because
        // getDataCollectionEnabled reads both.
        dataCollectionEnabled = getDataCollectionEnabled()

        application.registerActivityLifecycleCallbacks(activityHandler)
        // Replaces the process-wide default handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler)
    }

    fun setDataCollection(enabled: Boolean) {
        dataCollectionEnabled = enabled
        // Saved for 365 days, so the next configure call restores this choice.
        cacheStorage.put("aprDataCollection", enabled, TimeUnit.DAYS.toSeconds(365).toInt())
        // Turning collection off disconnects and hides any campaigns but leaves pageTypes set;
        // stopLogging then returns early because the flag is false.
        if (!enabled) {
            socket.disconnect()
            contextReference?.get()?.let {
                campaignManager.hideAll(it)
            }
        }
    }

    fun startLogging(context: Context?, attributes: Attributes) {
        startLogging(context, null, attributes)
    }

    fun startLogging(context: Context?, scrollView: View?, attributes: Attributes) {
        if (!dataCollectionEnabled) return

        context ?: return

        // Run before any field changes, so an invalid Attributes throws and leaves the previous
        // page's state as it was.
        val extractedPageTypes = extractPageTypes(attributes)
        contextStartAt = systemTimer.getTimeInMillis()
        contextReference = WeakReference(context)
        pageTypes = extractedPageTypes
        loggedIn = attributes.loggedIn
        itemPrice = attributes.itemPrice
        cartPrice = attributes.cartPrice

        fetchConfig(apikey)
        fetchCampaign(apikey)

        // The old connection is closed before connect, so the new one's onConnect sends init with
        // this page's types and prices.
        socket.disconnect()

        // The stored hash lets stopLogging and onConnect tell whether a context is still the
        // current page.
        cacheStorage.put("aiDealCurrentPage", context.hashCode())
        campaignManager.startCampaign(context, extractedPageTypes)
        socket.connect(this)

        socket.listenEvents(this)

        behaviorLogger.start()

        val window = context.getWindow()
        window.callback = WindowCallback(context, behaviorLogger, scrollView)
    }

    fun stopLogging(context: Context?) {
        if (!dataCollectionEnabled) return

        context ?: return

        val contextHashCode = context.hashCode()
        val currentHashCode = cacheStorage.getInt("aiDealCurrentPage")
        // A stop from an earlier screen that comes after a newer screen has started is ignored, so
        // it does not tear down the newer session.
        if (currentHashCode == null || contextHashCode != currentHashCode) {
            return
        }
        contextStartAt = null
        contextReference = null
        pageTypes = null

        behaviorLogger.stop()
        socket.disconnect()
        // -1 marks that no page is current, so onConnect will not reuse the sid.
        cacheStorage.put("aiDealCurrentPage", -1)

        campaignManager.cancelCountDownCoroutine(context)
    }

    fun log(conversion: Conversion) {
        if (!dataCollectionEnabled) return

        // Null item or coupon lists become empty JSON arrays; null optional values are left out,
        // because org.json's put removes a key when its value is null.
        val items = JSONArray()
        conversion.items?.forEach {
            val item = JSONObject()
                .put("id", it.id)
                .put("name", it.name)
                .put("url", it.url)
                .put("price", it.price)
                .put("count", it.quantity)
            items.put(item)
        }
        val couponCodes = JSONArray()
        conversion.couponCodes?.forEach {
            couponCodes.put(it)
        }

        val data = JSONObject()
            .put("id", conversion.id)
            .put("name", conversion.name)
            .put("coupon_codes", couponCodes)
            .put("item_count", conversion.totalQuantity)
            .put("price", conversion.totalPrice)
            .put("items", items)

        socket.sendConversionData(data)
    }


    fun setSessionExtendTime(second: Int) {
        cacheStorage.setSessionExpires(second)
    }

    /**
     * Hides campaigns on the current screen, if it still exists, before the cache session is
     * cleared.
     */
    fun resetSessionState() {
        contextReference?.get()?.let {
            campaignManager.hideAll(it)
        }
        cacheStorage.resetSession()
    }

    fun setOfferCountDownTime (second: Int){
        campaignManager.setOfferCountDownTime(second)
    }

    /**
     * Public entry point that runs the same consent, page and 180-second checks as
     * socket-delivered campaigns.
     */
    fun onCampaignReceived(attributes: JSONObject) {
        onReceive(attributes)
    }


    /**
     * Stores the raw response under "aiDealConfig"; on failure the error is only logged and the
     * cache keeps whatever it held before.
     */
    private fun fetchConfig(apiKey: String) {
        val request = StringRequest(
            Request.Method.GET,
            "https://f1.vendor-api.example/api/v1/$apiKey/config.json",
            Response.Listener { response ->
                cacheStorage.put("aiDealConfig", response)
            },
            Response.ErrorListener {
                Log.e("AID", "Fetch config.json failed!", it)
            })
        requestManager.add(request)
    }

    /**
     * Same pattern as fetchConfig, but the response goes under "aiDealCampaign".
     */
    private fun fetchCampaign(apiKey: String) {
        val request = StringRequest(
            Request.Method.GET,
            "https://f1.vendor-api.example/api/v1/$apiKey/campaign.json",
            Response.Listener { response ->
                cacheStorage.put("aiDealCampaign", response)
            },
            Response.ErrorListener {
                Log.e("AID", "Fetch campaign.json failed!", it)
            })
        requestManager.add(request)
    }

    /**
     * Examples: pageTypes [ITEM] gives [ITEM]; pageType CART alone gives [CART]; an empty
     * pageTypes list with pageType CART gives [CART], because an empty list counts as unset; both
     * set throws; neither gives an empty list.
     */
    private fun extractPageTypes(attributes: Attributes): ArrayList<PageType> {
        val attributePageTypes = attributes.pageTypes
        val attributePageType = attributes.pageType
        if (attributePageTypes?.isNotEmpty() == true && attributePageType != null) {
            throw IllegalArgumentException("pageTypes and pageType cannot be set to AiDeal.Attributes at the same time")
        }

        if (attributePageTypes?.isNotEmpty() == true) {
            return attributePageTypes
        }

        if (attributePageType != null) {
            return arrayListOf(attributePageType)
        }

        return ArrayList()
    }

    /**
     * If the manifest enables collection, it is on unless the user saved false. If the manifest
     * disables it, it is on only when true was saved.
     */
    private fun getDataCollectionEnabled(): Boolean {
        val savedFlag = cacheStorage.getBoolean("aprDataCollection")
        if (manifestReader.dataCollectionEnabled) {
            return savedFlag == null || savedFlag == true
        } else {
            return savedFlag == true
        }
    }

    /**
     * pageType and pageTypes must not both be set; extractPageTypes throws if they are.
     */
    data class Attributes(
        val pageType: PageType? = null,
        val pageTypes: ArrayList<PageType>? = null,
        val loggedIn: Boolean? = null,
        val itemPrice: Float? = null,
        val cartPrice: Float? = null
    )

    /**
     * Serialized by log into keys id, name, coupon_codes, item_count, price and items.
     */
    data class Conversion(
        val id: String,
        val name: String? = null,
        val couponCodes: ArrayList<String>? = null,
        val totalQuantity: Int? = null,
        val totalPrice: Double? = null,
        val items: ArrayList<ConversionItem>? = null
    )

    /**
     * quantity is sent under the key "count".
     */
    data class ConversionItem(
        val id: String,
        val name: String? = null,
        val url: String? = null,
        val price: Double? = null,
        val quantity: Int? = null
    )

    enum class PageType {
        TOP,
        SEARCH,
        DETAIL_SEARCH,
        CATEGORY,
        ITEM_GROUP,
        ITEM,
        REGISTRATION_FORM,
        REGISTRATION,
        LOGIN,
        MYPAGE,
        CART,
        CART_FORM,
        CONVERSION,
        UNINTERESTED;

        /**
         * Gives the wire form, for example DETAIL_SEARCH becomes "detail_search"; Locale.ROOT
         * keeps the result the same in every locale.
         */
        override fun toString(): String {
            return super.toString().lowercase(Locale.ROOT)
        }
    }

    companion object {
        /**
         * Volatile, so the double-checked locking in getInstance publishes a fully built instance
         * to other threads.
         */
        @Volatile
        private var cachedInstance: AiDeal? = null

        @JvmStatic
        fun getInstance(): AiDeal {
            if (cachedInstance == null) {
                synchronized(this) {
                    val systemTimer = SystemTimer.getInstance()
                    // Checked again inside the lock, so two threads racing past the first check
                    // create only one instance.
                    if (cachedInstance == null) {
                        cachedInstance = AiDeal(systemTimer)
                    }
                }
            }
            return cachedInstance!!
        }
    }
}
