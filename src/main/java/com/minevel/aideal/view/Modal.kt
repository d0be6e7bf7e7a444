/*
 * Shows a campaign page in a WebView and links it to native code both ways. Page scripts call
 * copyCode and close through the bridge, and these post the matching Listener callbacks to the
 * main thread. When a load finishes, the WebViewClient injects the controller script from assets
 * and then the coupon code. It then sets the view's width and calls Listener.onPageFinished. All
 * configuration happens in init, so the bridge and client are in place before any content is
 * loaded.
 */
package com.minevel.aideal.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.minevel.aideal.ext.dpToPx
import java.io.InputStream

/**
 * The Modal class handles the popup modal inflation as well as the webviews communication
 * with the native side JS execution.
 */
@SuppressLint("ViewConstructor")
class Modal(context: Context,
            private val couponCode: String,
            private val listener: Listener) : WebView(context) {

    /**
     * All three run on the main thread: onCopyCode and onClose are posted there, and
     * onPageFinished is called from the WebViewClient.
     */
    interface Listener {
        fun onPageFinished()
        fun onCopyCode()
        fun onClose()
    }

    companion object {
        private const val JAVASCRIPT_INTERFACE_NAME = "AiDeal"
        /**
         * Read from the app's assets and injected after every finished load, so a reloaded page
         * gets the controller again.
         */
        private const val JAVASCRIPT_FILE_NAME = "campaign-controller.js"
    }

    @JavascriptInterface
    fun copyCode() {
        // Bridge methods run on a WebView background thread rather than the UI thread, so the
        // listener call is posted to the main looper.
        Handler(context.mainLooper).post {
            listener.onCopyCode()
        }
    }

    /**
     * Takes the same path as copyCode and ends in Listener.onClose; Example and the tests also
     * call it directly.
     */
    @JavascriptInterface
    fun close() {
        Handler(context.mainLooper).post {
            listener.onClose()
        }
    }

    @SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled")
    private fun configureWebView() {
        // Page scripts reach this object as window.AiDeal; only methods marked
        // @JavascriptInterface are callable from them.
        addJavascriptInterface(this, JAVASCRIPT_INTERFACE_NAME)

        // Configurations to help scale the html content.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        // javaScriptEnabled is required so the page's javascript can trigger native interface calls.
        settings.javaScriptEnabled = true
        webChromeClient = WebChromeClient()

        webViewClient = object : WebViewClient() {
            // Runs after each completed load; the tests call it straight through the shadow's
            // webViewClient.
            override fun onPageFinished(view: WebView, url: String) {
                // Inflate injections to handle triggers for the webview communication to native side.
                // (ex close modal and copy coupon code)
                val javaScript = context.assets.open(JAVASCRIPT_FILE_NAME).inputStreamToString()
                // The controller script is loaded before the window function calls below.
                view.loadUrl("javascript: $javaScript")

                // Inject any required values to handle the initial states of the assets.
                if (couponCode.isNotEmpty()) {
                    // An empty coupon code skips injection entirely.
                    view.loadUrl("javascript: window.injectCouponCode('${couponCode.escapeSingleQuotes()}')")
                }

                // Usually, to scale a this web view layout we will need to provide exact numeric values
                // of width and height which makes sites unresponsive to window resize / rotations.
                // To solve this, on devices with API level 19+, we invoke a JS function and access the
                // width values of the webpage body which will be used as scale values for our webview.
                val webViewParams = layoutParams as RelativeLayout.LayoutParams
                // 280dp is the width below KitKat, and until the JS callback returns.
                webViewParams.width = 280.dpToPx()

                // evaluateJavascript exists only from API 19, so older devices keep the 280dp
                // width.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    // The callback comes later, with the result as a JSON value string, which
                    // toInt parses as a whole number.
                    view.evaluateJavascript("window.getOffsetWidth()") { result ->
                        result?.let {
                            // The page's offset width is read as dp, so a result of "320" becomes
                            // 320dp converted to pixels.
                            webViewParams.width = it.toInt().dpToPx()
                        }
                    }
                }

                // This can fire before the width callback arrives, so the width may change
                // afterwards.
                listener.onPageFinished()
                super.onPageFinished(view, url)
            }
        }
    }

    /**
     * Helpers
     */
    private fun InputStream.inputStreamToString(): String {
        // use closes the asset stream once its text has been read.
        return bufferedReader().use { it.readText() }
    }

    private fun String.escapeSingleQuotes(): String {
        // Backslashes are escaped first so those added for quotes aren't doubled: a'b\ becomes
        // a\'b\\.
        return replace("\\", "\\\\").replace("'", "\\'")
    }

    init {
        isLongClickable = true
        // Runs during construction, so the bridge, settings and client exist before the caller
        // loads any data.
        configureWebView()
        // Consume long clicks so no text selection or context menu appears.
        setOnLongClickListener { true }
    }

}
