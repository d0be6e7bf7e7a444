/*
 * Turns an uncaught throwable into a JSON crash report and queues it as a POST on the shared
 * RequestManager. It then passes the throwable on to the earlier default handler. The report
 * carries the apikey, the app's package name, the cached aiDealUuid and the exception's class,
 * message and stack frames.
 */
package com.minevel.aideal

import android.app.Application
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reports an uncaught exception as one crash report, then hands it on to the handler that was the
 * default when this one was made.
 */
class RollbarExceptionHandler(
    private val application: Application,
    private val apikey: String,
    private val cacheStorage: CacheStorage,
    private val requestManager: RequestManager
) : Thread.UncaughtExceptionHandler {

    /**
     * Read once, at construction, so installing this as the default later still chains to the
     * earlier handler; null means nothing further is called.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // The request's body is the report; success is ignored and a failure is only logged.
        val request = JsonObjectRequest(
            Request.Method.POST,
            ENDPOINT,
            report(throwable),
            Response.Listener {},
            Response.ErrorListener {
                Log.e("AID", "Crash report failed!", it)
            })
        requestManager.add(request)
        // Runs as soon as add returns; add only queues the request.
        defaultHandler?.uncaughtException(thread, throwable)
    }

    private fun report(throwable: Throwable): JSONObject {
        // One entry per stack element of the thrown object, in stackTrace order, most recent call
        // first.
        val frames = JSONArray()
        throwable.stackTrace.forEach {
            frames.put(JSONObject()
                .put("filename", it.fileName)
                .put("lineno", it.lineNumber)
                .put("class_name", it.className)
                .put("method", it.methodName))
        }
        val trace = JSONObject()
            .put("frames", frames)
            .put("exception", JSONObject()
                .put("class", throwable.javaClass.name)
                .put("message", throwable.message))
        // JSONObject.put with a null value removes the key, so a missing uuid, message or file
        // name is left out of the report.
        return JSONObject()
            .put("apikey", apikey)
            .put("package_name", application.packageName)
            .put("uuid", cacheStorage.getString("aiDealUuid"))
            .put("trace", trace)
    }

    companion object {
        private const val ENDPOINT = "https://api.rollbar.example/api/1/item/"
    }
}
