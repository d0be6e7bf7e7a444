/*
 * Tracks whether any of the app's activities is in the started state by counting start and stop
 * callbacks. When the counts become equal, no activity is visible, so the logger is marked HIDDEN
 * and asked to send. The next start is then reported as VISIBLE.
 */
package com.minevel.aidealsdk

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Registering this instance is outside this class. Only onActivityStarted and onActivityStopped do
 * any work.
 */
class ActivityHandler(private val behaviorLogger: BehaviorLogger) : Application.ActivityLifecycleCallbacks {
    private var started: Int = 0
    private var stopped:Int = 0

    companion object {
        @Volatile
        private var instance: ActivityHandler? = null

        /**
         * This uses double-checked locking, so only the first call creates the instance;
         * behaviorLogger arguments passed on later calls are ignored.
         */
        @JvmStatic fun getInstance(behaviorLogger: BehaviorLogger): ActivityHandler =
            instance ?: synchronized(this) {
                instance ?: ActivityHandler(behaviorLogger).also { instance = it }
            }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity?) {
        // Equal counts with at least one start mean the app is coming back from the background.
        // For example, start, stop, then start again gives 1 == 1, which reports VISIBLE, and
        // started becomes 2. The very first start sees 0 == 0, so it reports nothing.
        if (started == stopped && started >= 1) behaviorLogger.changeVisibility(VisibilityState.VISIBLE)

        started += 1
    }

    override fun onActivityStopped(activity: Activity?) {
        stopped += 1
        // Moving between activities keeps the counts apart: A starts (1), B starts (2), A stops
        // (stopped 1). HIDDEN is sent only once the last started activity stops.
        if (started == stopped) {
            behaviorLogger.changeVisibility(VisibilityState.HIDDEN)
            behaviorLogger.send()
        }
    }

}
