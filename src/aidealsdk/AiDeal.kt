/*
 * A process-wide singleton follows one page at a time. startLogging records the page's types,
 * login state and prices, queues config and campaign downloads into the cache, reconnects the
 * socket and installs a window callback. As the socket's listener it answers onConnect with an
 * init message built from cached ids, stores the ids in the reply, and passes received campaigns
 * to the campaign manager on the main thread. configure must run first because it fills every
 * lateinit collaborator. The data-collection flag gates logging, campaigns and conversions, and
 * stopLogging clears state only for the page recorded as current.
 */
package com.minevel.aidealsdk

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The internal constructor lets module code supply its own SystemTimer, while outside callers get
 * the shared instance through getInstance.
 */
class AiDeal internal constructor(private val systemTimer: SystemTimer) : AIDSocket.Listener {

    enum class PageType { TOP, SEARCH, DETAIL_SEARCH, CATEGORY, ITEM_GROUP, ITEM, REGISTRATION_FORM, REGISTRATION, LOGIN, MYPAGE, CART, CART_FORM, CONVERSION, UNINTERESTED;

        override fun toString(): String {
            // Locale.ROOT keeps the result independent of the device language, so DETAIL_SEARCH
            // always becomes detail_search.
            return super.toString().toLowerCase(Locale.ROOT)
        }
    }

    /**
     * pageType and a non-empty pageTypes must not both be set, or extractPageTypes throws.
     */
    data class Attributes(val pageType: PageType? = null,
                          val pageTypes: ArrayList<PageType>? = null,
                          val loggedIn: Boolean? = null,
                          val itemPrice: Float? = null,
                          val cartPrice: Float? = null)

    data class Conversion(val id: String,
                          val name: String? = null,
                          val couponCodes: ArrayList<String>? = null,
                          val totalQuantity: Int? = null,
                          val totalPrice: Double? = null,
                          val items: ArrayList<ConversionItem>? = null)

    data class ConversionItem(val id: String,
                              val name: String? = null,
                              val url: String? = null,
                              val price: Double? = null,
                              val quantity: Int? = null)



    /**
     * Set by startLogging and cleared by stopLogging. onReceive measures its three-minute window
     * from this value.
     */
    private var contextStartAt: Long? = null
    /**
     * A weak reference, so holding the current page here does not keep it from being collected.
     */
    private var contextReference: WeakReference<Context>? = null
    /**
     * A null value means no page is being logged, and onConnect and onReceive then do nothing.
     */
    private var pageTypes: ArrayList<PageType>? = null
    private var loggedIn: Boolean? = null
    private var itemPrice: Float? = null
    private var cartPrice: Float? = null

    private var mainHandler: Handler? = null

    private lateinit var cacheStorage: AIDCacheStorage
    private lateinit var requestQueue: AIDRequestQueue
    private lateinit var socket: AIDSocket
    private lateinit var behaviorLogger: BehaviorLogger
    private lateinit var activityHandler: ActivityHandler
    private lateinit var campaignManager: AIDCampaignManager
    private lateinit var manifestReader: ManifestReader
    private lateinit var apikey: String
    /**
     * Starts from the cache and manifest in configure and is changed only by setDataCollection.
     */
    private var dataCollectionEnabled = false

    companion object {
        @Volatile
        private var INSTANCE: AiDeal? = null
        @JvmStatic
        fun getInstance(): AiDeal {
            // The instance is checked once without the lock and again inside it, so concurrent
            // first calls build only one AiDeal. @Volatile makes the stored instance visible to
            // every thread.
            return INSTANCE ?: synchronized(this) {
                val systemTimer = SystemTimer.getInstance()
                val instance = INSTANCE ?: AiDeal(systemTimer)
                INSTANCE = instance
                return instance
            }
        }
    }

    override fun onConnect() {
        if (pageTypes == null) return

        val context = contextReference?.get() ?: return

        val uuid = cacheStorage.getString("aiDealUuid")
        val usid = cacheStorage.getString("aiDealUsid")

        var sid: String? = null
        // The cached sid is reused only when this context is still the page that startLogging
        // stored. Otherwise init goes out with a null sid.
        if (context.hashCode() == cacheStorage.getInt("aiDealCurrentPage")) {
            sid = cacheStorage.getString("aiDealSid")
        }

        socket.sendInit(uuid, usid, sid, pageTypes!!, loggedIn, itemPrice, cartPrice, this)
    }

    /**
     * The reply must carry uuid, usid and sid as strings, or the casts throw.
     */
    override fun onReply(reply: JSONObject) {
        Log.d("AIDConnectivity / UUID ",reply.get("uuid") as String)
        Log.d("AIDConnectivity / USID",reply.get("usid") as String);
        Log.d("AIDConnectivity / SID",reply.get("sid") as String);


        // The uuid is stored with the argument 31,536,000 (365·24·60·60). usid and sid are stored
        // without one.
        cacheStorage.put("aiDealUuid", reply.get("uuid") as String, 365 * 24 * 60 * 60)
        cacheStorage.put("aiDealUsid", reply.get("usid") as String)
        cacheStorage.put("aiDealSid", reply.get("sid") as String)
    }

    override fun onReceive(attributes: JSONObject) {
        if (!dataCollectionEnabled) return
        if (pageTypes == null) return
        if (contextStartAt == null) return

        // Ignore campaigns arriving more than 3 minutes after the page started logging
        if(contextStartAt!! < systemTimer.timeInMillis - 180000) return

        // The handler is created on the first campaign. Posting to the main looper runs campaign
        // handling on the UI thread, whichever thread called onReceive.
        if (mainHandler == null) {
            mainHandler = Handler(Looper.getMainLooper())
        }

        // A stopLogging that runs before the task drops the campaign.
        mainHandler?.post { campaignManager.onCampaignReceived(contextReference, pageTypes ?: return@post, attributes) }
    }

    /**
     * Fields are assigned before getDataCollectionEnabled because that method reads cacheStorage
     * and manifestReader. Each call registers the lifecycle callbacks again and replaces the
     * process-wide default uncaught exception handler.
     */
    internal fun configure(
        cacheStorage: AIDCacheStorage,
        requestQueue: AIDRequestQueue,
        socket: AIDSocket,
        behaviorLogger: BehaviorLogger,
        activityHandler: ActivityHandler,
        campaignManager: AIDCampaignManager,
        exceptionHandler: Thread.UncaughtExceptionHandler,
        manifestReader: ManifestReader,
        application: Application,
        apikey: String
    ) {
        this.cacheStorage = cacheStorage
        this.requestQueue = requestQueue
        this.socket = socket
        this.behaviorLogger = behaviorLogger
        this.activityHandler = activityHandler
        this.campaignManager = campaignManager
        this.manifestReader = manifestReader
        this.apikey = apikey
        this.dataCollectionEnabled = getDataCollectionEnabled()

        application.registerActivityLifecycleCallbacks(activityHandler)
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler)
    }

    /**
     * The socket is built first because the behavior logger and campaign manager both take it.
     */
    fun configure(application: Application, apikey: String) {
        val cacheStorage = AIDCacheStorage.getInstance(application)
        val requestQueue = AIDRequestQueue.getInstance(application)
        val socket = AIDSocket.getInstance(apikey)
        val behaviorLogger = BehaviorLogger.getInstance(socket)
        val activityHandler = ActivityHandler.getInstance(behaviorLogger)
        val campaignManager = AIDCampaignManager.getInstance(cacheStorage, socket)
        val exceptionHandler = RollbarExceptionHandler(application, apikey, cacheStorage, requestQueue)
        val manifestReader = ManifestReader.getInstance(application)
        configure(cacheStorage, requestQueue, socket, behaviorLogger, activityHandler, campaignManager, exceptionHandler, manifestReader, application, apikey)
    }

    /**
     * The choice is cached whether it enables or disables collection. Enabling does nothing more,
     * so a page resumes logging only on its next startLogging. Disabling also disconnects the
     * socket and hides any shown campaigns.
     */
    fun setDataCollection(enabled: Boolean) {
        this.dataCollectionEnabled = enabled
        cacheStorage.put("aprDataCollection", enabled, 365 * 24 * 60 * 60)

        if(enabled) return

        socket.disconnect()

        val context = contextReference?.get() ?: return

        campaignManager.hideAll(context)
    }

    fun startLogging(context: Context?, attributes: Attributes) {
        startLogging(context, null, attributes)
    }

    fun startLogging(context: Context?, scrollView: View?, attributes: Attributes) {
        if (!dataCollectionEnabled) return
        if (context == null) return

        // extractPageTypes can throw here, before any page state has changed.
        val pageTypes: ArrayList<PageType> = extractPageTypes(attributes)

        contextStartAt = systemTimer.timeInMillis
        contextReference = WeakReference(context)
        this.pageTypes = pageTypes
        this.loggedIn = attributes.loggedIn
        this.itemPrice = attributes.itemPrice
        this.cartPrice = attributes.cartPrice

        // Both downloads are only queued, and startLogging continues without waiting for them.
        fetchConfig(apikey)

        fetchCampaign(apikey)

        // The socket is disconnected before the new page hash is stored and reconnected afterward,
        // so onConnect builds its init from this page's state.
        socket.disconnect()

        // The context's hashCode identifies the current page for onConnect and stopLogging.
        cacheStorage.put("aiDealCurrentPage", context.hashCode())

        campaignManager.startCampaign(context, pageTypes)

        socket.connect(this)
        socket.listenEvents(this)

        behaviorLogger.start()

        val window = context.window
        // The window's callback is replaced with one built around the behavior logger and the
        // optional scroll view.
        window.callback = AIDWindowCallback(context, behaviorLogger, scrollView)
    }

    fun stopLogging(context: Context?) {
        if (!dataCollectionEnabled) return
        if (context == null) return

        val currentPage = context.hashCode()
        // A stop from an earlier page, arriving after the next page's startLogging, is ignored
        // here.
        if (currentPage != cacheStorage.getInt("aiDealCurrentPage")) return

        contextStartAt = null
        contextReference = null
        this.pageTypes = null

        behaviorLogger.stop()

        socket.disconnect()

        // -1 marks that no page is current.
        cacheStorage.put("aiDealCurrentPage", -1)

        campaignManager.cancelCountDownCoroutine(context)
    }

    /**
     * With org.json, a null value passed to put removes the key, so unset optional fields are left
     * out. Quantity is sent as count, totalQuantity as item_count, and null lists become empty
     * arrays.
     */
    fun log(conversion: Conversion) {
        if (!dataCollectionEnabled) return

        val items = JSONArray()
        conversion.items?.forEach { item ->
            val json = JSONObject()
                .put("id", item.id)
                .put("name", item.name)
                .put("url", item.url)
                .put("price", item.price)
                .put("count", item.quantity)

            items.put(json)
        }

        val couponCodes = JSONArray()
        conversion.couponCodes?.forEach { couponCode ->
            couponCodes.put(couponCode)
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

    fun resetSessionState() {
        // With no live page there is nothing to hide, but the cached session is reset all the same.
        contextReference?.get()?.let { context -> campaignManager.hideAll(context) }

        cacheStorage.resetSession()
    }

    fun setOfferCountDownTime(second: Int) {
        campaignManager.setOfferCountDownTime(second)
    }

    /**
     * Goes through the same checks as socket-delivered campaigns: enabled, a live page, and within
     * three minutes of its start.
     */
    fun onCampaignReceived(attributes: JSONObject) {
        onReceive(attributes)
    }

    /**
     * The raw response body is cached. On failure only an error is logged, and the earlier cached
     * copy stays.
     */
    private fun fetchConfig(apiKey: String) {
        val configUrl = "https://f1.sdk-service.example/api/v1/$apiKey/config.json"

        val configRequest = StringRequest(
            Request.Method.GET, configUrl,
            Response.Listener { response ->
                cacheStorage.put("aiDealConfig", response)
            },
            Response.ErrorListener { error ->
                Log.e("AID", "Fetch config.json failed!", error)
            }
        )

        requestQueue.add(configRequest)
    }

    /**
     * Works like fetchConfig, but caches the campaign JSON under its own key.
     */
    private fun fetchCampaign(apiKey: String) {
        val campaignUrl = "https://f1.sdk-service.example/api/v1/$apiKey/campaign.json"

        val campaignRequest = StringRequest(
            Request.Method.GET, campaignUrl,
            Response.Listener { response ->
                cacheStorage.put("aiDealCampaign", response)
            },
            Response.ErrorListener { error ->
                Log.e("AID", "Fetch campaign.json failed!", error)
            }
        )

        requestQueue.add(campaignRequest)
    }

    /**
     * Examples: [TOP, CART] with no pageType gives that same list; an empty list with ITEM gives
     * [ITEM]; neither set gives an empty list; [TOP] with ITEM throws.
     */
    private fun extractPageTypes(attributes: Attributes): ArrayList<PageType> {
        if (attributes.pageTypes?.isNotEmpty() == true && attributes.pageType != null)
            throw IllegalArgumentException("pageTypes and pageType cannot be set to AiDeal.Attributes at the same time")

        attributes.pageTypes?.apply { if (isNotEmpty()) return this }
        attributes.pageType?.apply { return arrayListOf(this) }

        return arrayListOf()
    }

    /**
     * If the manifest enables collection, only a cached false turns it off. Otherwise only a
     * cached true turns it on.
     */
    private fun getDataCollectionEnabled(): Boolean {
        val config: Boolean? = cacheStorage.getBoolean("aprDataCollection")

        if(manifestReader.dataCollectionEnabled) {
            return config == null || config == true
        }

        return config == true
    }
}
