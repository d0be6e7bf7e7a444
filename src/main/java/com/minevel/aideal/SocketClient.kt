/*
 * Wraps one socket.io Socket for the SDK's traffic with its service. It connects and disconnects,
 * and sends the init request, whose ack comes back through Listener.onReply. Pushed
 * ReceiveCampaign events go to Listener.onReceive, and saved campaigns, conversions and behavior
 * batches are sent without waiting for a reply. Handlers pile up on the one socket, so connect and
 * listenEvents add to those already there and disconnect clears them all. The Socket is given to
 * the constructor, so tests can pass a Socket subclass that records what is emitted.
 */
package com.minevel.aideal

import android.util.Log
import com.minevel.AiDeal
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONArray
import org.json.JSONObject

open class SocketClient(private val socket: Socket) {
    companion object {
        /**
         * multiplex false gives the socket its own Manager rather than one shared with other
         * sockets to the same host.
         */
        private val MULTIPLEX = false
        /**
         * WebSocket is tried first, with HTTP long-polling after it.
         */
        private val TRANSPORTS = arrayOf("websocket", "polling")

        @Volatile
        private var instance: SocketClient? = null

        /**
         * Only the first apikey is used. Later calls return the socket already built.
         */
        fun getInstance(apikey: String): SocketClient =
            instance ?: synchronized(this) {
                val options = IO.Options()
                options.multiplex = MULTIPLEX
                options.transports = TRANSPORTS
                val socket = IO.socket("https://visitor-fleet.example/" + apikey, options)
                instance ?: SocketClient(socket).also { instance = it }
            }
    }

    /**
     * Callbacks run on socket.io's event thread, not the UI thread; onReply gets the init ack's
     * first argument and onReceive the pushed campaign attributes.
     */
    interface Listener {
        fun onConnect()

        fun onReply(reply: JSONObject)

        fun onReceive(attributes: JSONObject)
    }

    fun connect(listener: Listener) {
        // Reconnects also call onConnect, so the listener may run more than once, and connect
        // errors are only logged. Each connect call adds another set of handlers.
        socket.on(Socket.EVENT_CONNECT) {
            Log.d("AIDConnectivity", "connect")

            listener.onConnect()
        }.on(Socket.EVENT_CONNECT_ERROR) {
            Log.d("AIDConnectivity", "connect_error")

        }.on(Socket.EVENT_RECONNECT) {
            Log.d("AIDConnectivity", "reconnect")

            listener.onConnect()
        }

        socket.connect()
    }

    fun disconnect() {
        // off() also removes the ReceiveCampaign handler, so listenEvents has to be called again
        // after a later connect.
        socket.off()

        socket.disconnect()
    }

    fun sendInit(
        uuid: String?,
        usid: String?,
        sid: String?,
        pageTypes: ArrayList<AiDeal.PageType>,
        loggedIn: Boolean?,
        itemPrice: Float?,
        cartPrice: Float?,
        listener: Listener
    ) {
        // Each page type goes as its toString string inside one JSONArray.
        val pageTypes = JSONArray(pageTypes.map { it.toString() })
        // JSONObject.put with a null value removes the key, so null arguments are left out rather
        // than sent as null.
        val params = JSONObject().apply {
            put("uuid", uuid)
            put("usid", usid)
            put("sid", sid)
            put("device", "app")
            put("page_types", pageTypes)
            put("is_login", loggedIn)
            put("item_price", itemPrice)
            put("cart_price", cartPrice)
        }

        // Throws if the ack has no arguments or its first argument is not a JSONObject.
        socket.emit("init", params, Ack { args ->
            listener.onReply(args[0] as JSONObject)
        })
    }

    fun listenEvents(listener: Listener) {
        // Each call adds another handler, so calling it twice delivers every campaign twice;
        // campaign_receive is emitted back before the listener sees the attributes.
        socket.on("ReceiveCampaign") { args ->
            Log.d("AIDConnectivity", "ReceiveCampaign")

            val attributes = args[0] as JSONObject

            sendCampaignReceiveEvent(attributes)

            listener.onReceive(attributes)
        }
    }

    fun sendSaveCampaign(attributes: JSONObject) {
        socket.emit("save_campaign", attributes)
    }

    fun sendConversionData(data: JSONObject) {
        socket.emit("conversion", data)
    }

    fun sendBehavior(behaviors: JSONArray) {
        socket.emit("user_behavior", behaviors)
    }

    private fun sendCampaignReceiveEvent(attributes: JSONObject) {
        socket.emit("campaign_receive", attributes)
    }
}
