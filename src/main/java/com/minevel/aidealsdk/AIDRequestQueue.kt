package com.minevel.aidealsdk

import android.app.Application
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class AIDRequestQueue(private val requestQueue: RequestQueue) {
    companion object {
        @Volatile
        private var instance: AIDRequestQueue? = null

        /**
         * Only the first call's application builds the queue. Later calls return that same
         * instance, whatever application they pass.
         */
        fun getInstance(application: Application): AIDRequestQueue =
            instance ?: synchronized(this) {
                val requestQueue = Volley.newRequestQueue(application)
                instance ?: AIDRequestQueue(requestQueue).also { instance = it }
            }
    }

    fun <T> add(req: Request<T>) {
        requestQueue.add(req)
    }

    internal fun start() {
        requestQueue.start()
    }

}
