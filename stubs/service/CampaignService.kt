// Stand-in for the vendor's campaign service, for tests and the example only: it serves
// config.json, campaign.json and the badge icon beside this file over HTTP, answers the Socket.IO
// "init" with ids, records every event and crash report it receives, and sends a campaign when its
// caller says so. When to offer a deal is the real service's choice, which this does not rebuild.
package com.minevel.service

import com.android.volley.toolbox.HurlStack
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.UUID

class CampaignService(private val apikey: String) {

    private val httpServer = HttpServer.create(InetSocketAddress(HOST, 0), 0)
    private val socketServer = SocketIOServer(Configuration().apply {
        hostname = HOST
        port = ServerSocket(0).use { it.localPort }
    })
    private val namespace = socketServer.addNamespace("/$apikey")
    private val json = ObjectMapper()
    private val received = ArrayList<Pair<String, String>>()
    private val reports = ArrayList<String>()

    val address: String get() = "http://$HOST:${httpServer.address.port}"

    /** The Socket.IO URL of this apikey's namespace. */
    val socketUrl: String get() = "http://$HOST:${socketServer.configuration.port}/$apikey"

    /** Sends every https://<any host>/<path> that the SDK asks for to this service's HTTP port. */
    val urlRewriter = HurlStack.UrlRewriter { url -> url.replaceFirst(Regex("^https://[^/]+"), address) }

    fun start(): CampaignService {
        httpServer.createContext("/") { exchange -> serve(exchange) }
        httpServer.start()
        EVENTS.forEach { name ->
            namespace.addEventListener(name, Any::class.java) { _, data, ack ->
                synchronized(received) { received.add(name to json.writeValueAsString(data)) }
                if (name == "init" && ack.isAckRequested) {
                    @Suppress("UNCHECKED_CAST")
                    val sent = data as Map<String, Any?>
                    ack.sendAckData(listOf("uuid", "usid", "sid").associateWith {
                        sent[it] ?: UUID.randomUUID().toString()
                    })
                }
            }
        }
        socketServer.start()
        return this
    }

    fun stop() {
        socketServer.stop()
        httpServer.stop(0)
    }

    /** Payloads (JSON text) of each event with this name, in the order received. */
    fun events(name: String): List<String> = synchronized(received) {
        received.filter { it.first == name }.map { it.second }
    }

    /** Every event received, as name and JSON payload. */
    fun allEvents(): List<Pair<String, String>> = synchronized(received) { received.toList() }

    /** Bodies of the crash reports posted. */
    fun crashReports(): List<String> = synchronized(reports) { reports.toList() }

    fun connectedClients(): Int = namespace.allClients.size

    /** Offers a campaign to every connected client. */
    fun sendCampaign(elementId: Int, couponCode: String) {
        namespace.broadcastOperations.sendEvent(
            "ReceiveCampaign",
            mapOf("element_id" to elementId, "coupon_code" to couponCode)
        )
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body: ByteArray? = when {
            exchange.requestMethod == "POST" && path == "/api/1/item/" -> {
                val report = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                synchronized(reports) { reports.add(report) }
                """{"err":0}""".toByteArray()
            }
            path == "/api/v1/$apikey/config.json" ->
                resource("config.json").toString(Charsets.UTF_8).replace("{{service}}", address).toByteArray()
            path == "/api/v1/$apikey/campaign.json" -> resource("campaign.json")
            path == "/badge.png" -> resource("badge.png")
            else -> null
        }
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun resource(name: String): ByteArray =
        CampaignService::class.java.getResourceAsStream("/service/$name")!!.use { it.readBytes() }

    companion object {
        private const val HOST = "127.0.0.1"
        private val EVENTS = listOf("init", "user_behavior", "conversion", "save_campaign", "campaign_receive")
    }
}
