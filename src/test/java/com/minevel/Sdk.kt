/*
 * Builds an AiDeal wired to test collaborators, plus helpers that drive Robolectric activities and
 * wait on background work. An Sdk either targets a local CampaignService, with HTTP rewritten to
 * it and a socket that reconnects, or targets nothing, with a request queue that is never started
 * and a socket to a port no one listens on. TestClock lets a test move the SDK's time by hand, and
 * waitUntil pumps the main looper while network threads deliver.
 */
package com.minevel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.android.volley.toolbox.Volley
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
import com.minevel.service.CampaignService
import io.socket.client.IO
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val APIKEY = "test-key"

/**
 * Time stands still at construction unless a test adds to now, which is how tests jump past time
 * limits such as 181 seconds.
 */
class TestClock : SystemTimer() {
    var now = System.currentTimeMillis()

    override fun getTimeInMillis() = now
}

/**
 * AiDeal configured with collaborators of the test's own, as AiDeal.configure would build them.
 * Without a service nothing leaves the machine: requests wait in a queue that never starts, and
 * the socket points at a closed port.
 */
class Sdk(manifestCollection: Boolean? = null, service: CampaignService? = null) {
    val app: Application = RuntimeEnvironment.getApplication()
    val clock = TestClock()
    /**
     * Every Sdk built in one test gets the same application and thus the same "aiDeal"
     * preferences.
     */
    val cacheStorage = CacheStorage(app.getSharedPreferences("aiDeal", Context.MODE_PRIVATE))
    /**
     * With a service, Volley starts the queue at once and the rewriter sends every https request
     * to the local HTTP port.
     */
    val requestManager = RequestManager(
        if (service != null) Volley.newRequestQueue(app, HurlStack(service.urlRewriter))
        else RequestQueue(NoCache(), BasicNetwork(HurlStack()))
    )
    /**
     * ServerSocket(0) reserves a free port and use closes it again, so the URL names a port
     * nothing listens on.
     */
    val socket = SocketClient(
        IO.socket(
            service?.socketUrl ?: "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/$APIKEY",
            IO.Options().apply {
                // Gives each Sdk its own manager instead of one shared per URL, so two Sdk objects
                // in a test hold separate connections.
                forceNew = true
                // As in production, a connection to the service is retried; one to no server is not.
                reconnection = service != null
            })
    )
    val behaviorLogger = BehaviorLogger(clock, socket)
    val aiDeal = AiDeal(clock)
    /**
     * Null reads the test application's own manifest; true or false gives metadata holding only
     * that apr_data_collection flag.
     */
    private val manifestReader = ManifestReader(
        if (manifestCollection == null) app.applicationInfo
        else ApplicationInfo().apply { metaData = Bundle().apply { putBoolean("apr_data_collection", manifestCollection) } }
    )

    init {
        aiDeal.configure(
            cacheStorage, requestManager, socket, behaviorLogger, ActivityHandler(behaviorLogger),
            CampaignManager(cacheStorage, socket, hashMapOf()),
            RollbarExceptionHandler(app, APIKEY, cacheStorage, requestManager),
            manifestReader, app, APIKEY
        )
    }

    /** Puts the stand-in's config and campaign in the cache, as startLogging's fetches would. */
    fun cacheCampaignFiles(config: String = resource("config.json")) {
        cacheStorage.put("aiDealConfig", config)
        cacheStorage.put("aiDealCampaign", resource("campaign.json"))
    }
}

/**
 * Throws a NullPointerException when the file is missing from /service on the test classpath.
 */
fun resource(name: String): String =
    Sdk::class.java.getResourceAsStream("/service/$name")!!.use { it.readBytes().toString(Charsets.UTF_8) }

fun page(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }

/**
 * Looks only at direct children of the content frame, so a CampaignLayout nested deeper is not
 * counted.
 */
fun Activity.campaignLayouts(): List<CampaignLayout> =
    findViewById<ViewGroup>(android.R.id.content)!!.children().filterIsInstance<CampaignLayout>()

/** Runs the main looper until the condition holds, as a device's would while the SDK works. */
fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
    // With the default 10 seconds the deadline is 10_000 ms from now; each pass runs posted
    // main-thread work before checking, then sleeps 20 ms so network threads can deliver.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    // One last check after the deadline, so a condition met during the final sleep still passes.
    assertTrue("condition not met in $seconds s", condition())
}
