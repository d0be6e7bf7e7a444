/*
 * Buffers scroll and visibility events as positional JSON arrays, each stored as a string, and
 * hands the buffer to the socket. scroll and changeVisibility append entries and share the
 * last-seen timestamp, size and scroll fields. start resets that state and schedules send every
 * 3000 ms, and stop cancels the schedule. The methods that touch the buffer are synchronized on
 * the instance.
 */
package com.minevel.aidealsdk

import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import org.json.JSONArray
import org.json.JSONObject

class BehaviorLogger(private val systemTimer: SystemTimer, private val socket: AIDSocket) {

    private var lastTimestamp: Long = 0
    private var lastWidth: Int = 0
    private var lastHeight: Int = 0
    private var lastScrollY: Int = 0
    private var behaviors = JSONArray()
    private var timer: Timer? = null

    companion object {
        private const val NAME = "behaviorLogger"
        private const val SCROLL_X = 0 // horizontal position is always reported as 0
        private const val DIFF_X = 0 // horizontal delta is always reported as 0

        @Volatile
        private var INSTANCE: BehaviorLogger? = null

        /**
         * The socket is used only by the call that creates the instance; later calls get the
         * instance holding the first socket.
         */
        fun getInstance(socket: AIDSocket): BehaviorLogger {
            return INSTANCE ?: synchronized(this) {
                val systemTimer = SystemTimer.getInstance()
                INSTANCE ?: BehaviorLogger(systemTimer, socket).also { INSTANCE = it }
            }
        }
    }

    @Synchronized
    fun scroll(height: Int, width: Int, scrollY: Int) {
        val timeStamp = systemTimer.getTimeInMillis()
        // A call under 50 ms after the last event is dropped without updating state, e.g. last
        // event at 1000 and now 1030.
        if (timeStamp - lastTimestamp < 50) return // 0.05 sec
        // The delta is kept only within 500 ms: last scrollY 200 at 1000 and scrollY 300 at 1200
        // give 100, while the same values at 1600 give 0.
        val diffY = if (timeStamp - lastTimestamp < 500) scrollY - lastScrollY else 0

        lastTimestamp = timeStamp
        lastWidth = width
        lastHeight = height
        lastScrollY = scrollY

        val behavior = compact(timeStamp, EventName.SCROLL, VisibilityState.VISIBLE, height, width, scrollY, diffY)
        behaviors.put(behavior.toString())
    }

    @Synchronized
    fun changeVisibility(visibilityState: VisibilityState) {
        val timeStamp = systemTimer.getTimeInMillis()
        lastTimestamp = timeStamp

        // Visibility events repeat the last scroll's size and position, which stay 0 until a
        // scroll is recorded.
        val behavior = compact(timeStamp, EventName.VISIBILITY, visibilityState, lastHeight, lastWidth, lastScrollY, 0)
        behaviors.put(behavior.toString())
    }

    fun start() {
        reset()
        timer?.cancel()
        // The first run is immediate, and send runs on the timer thread.
        timer = fixedRateTimer(NAME, false, 0, 3000) {
            send()
        }
    }

    fun stop() {
        timer?.cancel()
        timer = null
    }

    /**
     * Sends the buffered behaviors through the socket and clears the buffer
     */
    @Synchronized
    fun send() {
        if (behaviors.length() == 0) return
        socket.sendBehavior(behaviors)
        behaviors = JSONArray()
    }

    /**
     * Readers depend on field positions, so changing the order breaks them.
     */
    private fun compact(timeStamp: Long, eventName: EventName, visibilityState: VisibilityState, height: Int, width: Int, scrollY: Int, diffY: Int): JSONArray {
        return JSONArray().apply {
            put(timeStamp)
            put(JSONObject().apply { put(eventName.toString(), true) })
            put(visibilityState.toString())
            put(height)
            put(width)
            put(SCROLL_X)
            put(scrollY)
            put(DIFF_X)
            put(diffY)
        }
    }

    @Synchronized
    private fun reset() {
        lastTimestamp = 0
        lastWidth = 0
        lastHeight = 0
        lastScrollY = 0
        behaviors = JSONArray()
    }
}
