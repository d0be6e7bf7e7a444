/*
 * Tracks whether any of the app's activities is in the foreground by counting start and stop
 * callbacks, and reports each switch to the shared BehaviorLogger. When the app goes to the
 * background, it logs a HIDDEN event and flushes the queued behaviors at once; when the app comes
 * back, it logs VISIBLE.
 */
package com.minevel.aideal

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ActivityHandler(private val behaviorLogger: BehaviorLogger) : Application.ActivityLifecycleCallbacks {

    /**
     * Only ever incremented. Visibility is judged by comparing it with stopped, never by its value
     * alone.
     */
    private var started = 0

    private var stopped = 0

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityStarted(activity: Activity) {
        // Equal counts mean every started activity has stopped. The started >= 1 test skips the
        // first start at launch. Example: start (1), stop (1), then this start sees 1 == 1 and
        // logs VISIBLE.
        if (started == stopped && started >= 1) {
            behaviorLogger.changeVisibility(VisibilityState.VISIBLE)
        }

        started++
    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStopped(activity: Activity) {
        stopped++

        if (started == stopped) {
            behaviorLogger.changeVisibility(VisibilityState.HIDDEN)
            behaviorLogger.send()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    companion object {
        @Volatile
        private var sharedInstance: ActivityHandler? = null

        @JvmStatic
        fun getInstance(behaviorLogger: BehaviorLogger): ActivityHandler {
            // The lock is double-checked, so later calls return the first instance and ignore
            // their behaviorLogger argument.
            return sharedInstance ?: synchronized(this) {
                // For null check
                sharedInstance ?: ActivityHandler(behaviorLogger).also {
                    sharedInstance = it
                }
            }
        }
    }
}
