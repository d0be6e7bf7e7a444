/*
 * Loads a URL into an ImageView through Volley, with optional placeholder and error drawables and
 * a process-wide in-memory bitmap cache. A new ImageLoader is built on every call, but all of them
 * share one cache, so a URL fetched once can later be served from memory.
 */
package com.minevel.aideal.ext

import android.graphics.Bitmap
import android.support.annotation.DrawableRes
import android.util.Log
import android.util.LruCache
import android.widget.ImageView
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.minevel.aideal.RequestManager

/**
 * Holds at most 20 bitmaps, counted per entry because sizeOf is not overridden; the least recently
 * used entry is evicted first.
 */
private val lruCache by lazy { LruCache<String, Bitmap>(20) }

internal fun ImageView.loadImageByUrl(
        url: String,
        @DrawableRes defaultImageId: Int = 0,
        @DrawableRes errorImageId: Int = 0) {
    // A resource id of 0 means none, so the view keeps its current drawable.
    if (defaultImageId != 0) {
        setImageResource(defaultImageId)
    }

    val imageLoader = ImageLoader(
            RequestManager.getInstance(context).requestQueue,
            object : ImageLoader.ImageCache {
                override fun getBitmap(url: String): Bitmap? {
                    return lruCache.get(url)
                }

                override fun putBitmap(url: String, bitmap: Bitmap?) {
                    lruCache.put(url, bitmap)
                }
            })

    imageLoader.get(url, object : ImageLoader.ImageListener {
        // Without an errorImageId the default image stays in place after a failure.
        override fun onErrorResponse(error: VolleyError?) {
            Log.e("loadImageError", error?.message.toString())
            if (errorImageId != 0) {
                setImageResource(errorImageId)
            }
        }

        override fun onResponse(response: ImageLoader.ImageContainer?, isImmediate: Boolean) {
            // An immediate response without a bitmap must not clear the default image
            response?.bitmap?.apply {
                this@loadImageByUrl.setImageBitmap(this)
            }
        }
    })
}
