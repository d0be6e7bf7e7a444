/*
 * Holds the Volley RequestQueue that carries the SDK's HTTP requests. The queue can be passed in,
 * as Example does with its own HurlStack, or made once by getInstance.
 */
package com.minevel.aideal

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class RequestManager(val requestQueue: RequestQueue) {
    companion object {
        @Volatile
        private var instance: RequestManager? = null

        /**
         * Only the first call's context builds the queue, on its application context. Later calls
         * return that same instance, whatever context they pass.
         */
        fun getInstance(context: Context): RequestManager =
            instance ?: synchronized(this) {
                val requestQueue = Volley.newRequestQueue(context.applicationContext)
                instance ?: RequestManager(requestQueue).also { instance = it }
            }
    }

    /**
     * Results arrive through the request's own listeners, not through this class.
     */
    fun <T> add(req: Request<T>) {
        requestQueue.add(req)
    }

    internal fun start() {
        requestQueue.start()
    }

}
