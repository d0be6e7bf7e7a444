/*
 * Gives the current time in milliseconds from one lazily made shared instance.
 */
package com.minevel.aideal

/**
 * The wall clock that AiDeal and BehaviorLogger read. Open, so that another clock can be handed in.
 */
open class SystemTimer {

    open fun getTimeInMillis(): Long {
        return System.currentTimeMillis()
    }

    companion object {
        @Volatile
        private var sharedInstance: SystemTimer? = null

        @JvmStatic
        fun getInstance(): SystemTimer {
            // The second read under the lock stops two threads that both saw null from making two
            // instances.
            return sharedInstance ?: synchronized(this) {
                // For null check
                sharedInstance ?: SystemTimer().also {
                    sharedInstance = it
                }
            }
        }
    }
}
