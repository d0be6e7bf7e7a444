/*
 * Queues scroll and visibility events as compact JSON arrays and hands them to SocketClient in
 * batches. Scroll events are debounced and carry the change in offset since the previous event.
 * Visibility events reuse the last known size and offset. start resets state and sends from a
 * timer thread every 3 seconds, and ActivityHandler also flushes on background. Synchronized
 * methods guard the queue shared by those threads.
 */
package com.minevel.aideal

import java.util.Timer
import kotlin.concurrent.timer
import org.json.JSONArray
import org.json.JSONObject

class BehaviorLogger(
        private val systemTimer: SystemTimer,
        private val socket: SocketClient
) {

    /**
     * Set by both scroll and changeVisibility, so a visibility change also opens a 50 ms window in
     * which scrolls are dropped.
     */
    private var lastTimestamp: Long = 0

    private var lastHeight = 0

    private var lastWidth = 0

    private var lastScrollY = 0

    private var behaviors = JSONArray()

    private var timer: Timer? = null

    @Synchronized
    fun scroll(height: Int, width: Int, scrollY: Int) {
        val timeStamp = systemTimer.getTimeInMillis()
        // Debounce
        if (timeStamp - lastTimestamp < 50) {
            return
        }

        // Dont record the diffY after the user stop scrolling long time
        val diffY: Int = if (timeStamp - lastTimestamp < 500) {
            scrollY - lastScrollY
        } else {
            0
        }

        lastTimestamp = timeStamp
        lastHeight = height
        lastWidth = width
        lastScrollY = scrollY

        val behavior = compact(
                timeStamp,
                EventName.SCROLL,
                VisibilityState.VISIBLE,
                height,
                width,
                scrollY,
                diffY
        )
        // Stored as the array's JSON text, so a sent batch is an array of strings.
        behaviors.put(behavior.toString())
    }

    @Synchronized
    fun changeVisibility(visibilityState: VisibilityState) {
        val timeStamp = systemTimer.getTimeInMillis()
        lastTimestamp = timeStamp

        val behavior = compact(
                timeStamp,
                EventName.VISIBILITY,
                visibilityState,
                lastHeight,
                lastWidth,
                lastScrollY,
                0
        )
        behaviors.put(behavior.toString())
    }

    fun start() {
        // Clears the queue, so events logged before start are dropped.
        reset()

        timer?.cancel()
        // With an initial delay of 0, the first send runs immediately. The non-daemon thread keeps
        // running until stop cancels it.
        timer = timer(
                name = NAME,
                daemon = false,
                initialDelay = 0L,
                period = 3000L,
                action = {
                    send()
                }
        )
    }

    fun stop() {
        timer?.cancel()
        timer = null
    }

    @Synchronized
    fun send() {
        // An empty queue sends nothing.
        if (behaviors.length() == 0) {
            return
        }
        socket.sendBehavior(behaviors)
        // A fresh array replaces the sent one, so SocketClient keeps the old array.
        behaviors = JSONArray()
    }

    private fun compact(
            timeStamp: Long,
            eventName: EventName,
            visibilityState: VisibilityState,
            height: Int,
            width: Int,
            scrollY: Int,
            diffY: Int
    ): JSONArray {
        // Fields in order: time, {event: true}, visibility, height, width, scrollX (always 0),
        // scrollY, diffX (always 0), diffY.
        val behavior = JSONArray()
        behavior.put(timeStamp)
        behavior.put(JSONObject().also { it.put(eventName.toString(), true) })
        behavior.put(visibilityState.toString())
        behavior.put(height)
        behavior.put(width)
        behavior.put(SCROLL_X)
        behavior.put(scrollY)
        behavior.put(DIFF_X)
        behavior.put(diffY)
        return behavior
    }

    @Synchronized
    private fun reset() {
        lastTimestamp = 0
        lastHeight = 0
        lastWidth = 0
        lastScrollY = 0
        behaviors = JSONArray()
    }

    companion object {
        private const val NAME = "behaviorLogger"

        private const val DIFF_X = 0

        private const val SCROLL_X = 0

        @Volatile
        private var sharedInstance: BehaviorLogger? = null

        fun getInstance(socket: SocketClient): BehaviorLogger {
            // The lock is double-checked, so later calls ignore their socket argument.
            return sharedInstance ?: synchronized(this) {
                val systemTimer = SystemTimer.getInstance()

                // For null check
                sharedInstance ?: BehaviorLogger(systemTimer, socket).also {
                    sharedInstance = it
                }
            }
        }
    }
}
