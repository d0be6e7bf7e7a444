/*
 * Keeps values in a private SharedPreferences file, each stored as a JSON string that holds the
 * value and an expiry time. Every typed getter reads through getJSON, which treats expired,
 * null-valued or unreadable entries as absent. Session helpers renew or remove the USID, SID and
 * campaign-state entries together, and state maps the stored name to CampaignState.
 */
package com.minevel.aideal

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

open class CacheStorage(private val sharedPreferences: SharedPreferences) {

    /**
     * getJSON catches exceptions only while parsing, so a stored value that cannot be read as the
     * requested type makes these getters throw JSONException.
     */
    fun getString(key: String): String? {
        return getJSON(key)?.getString(VALUE)
    }

    fun getLong(key: String): Long? {
        return getJSON(key)?.getLong(VALUE)
    }

    fun getInt(key: String): Int? {
        return getJSON(key)?.getInt(VALUE)
    }

    fun getBoolean(key: String): Boolean? {
        return getJSON(key)?.getBoolean(VALUE)
    }

    @JvmOverloads
    fun put(key: String, value: Any, maxAge: Int = 120 * 60) {
        // maxAge is in second, currentTimeMillis is in milliseconds
        val expireAt = System.currentTimeMillis() + maxAge * 1000L
        val data = JSONObject().apply {
            put(EXPIRE_AT, expireAt)
            put(VALUE, value)
        }.toString()

        sharedPreferences.edit().apply {
            putString(key, data)
            // apply writes to disk in the background, but reads through the same SharedPreferences
            // see the new value at once.
            apply()
        }
    }

    fun remove(key: String) {
        sharedPreferences.edit().apply {
            remove(key)
            apply()
        }
    }

    /**
     * Each present entry gets a new lifetime of maxAge counted from now. An already expired entry
     * reads as null and is not renewed.
     */
    fun setSessionExpires(maxAge: Int) {
        getString(Key.USID)?.let {
            put(Key.USID, it, maxAge)
        }

        getString(Key.SID)?.let {
            put(Key.SID, it, maxAge)
        }

        getString(Key.CAMPAIGN_STATE)?.let {
            put(Key.CAMPAIGN_STATE, it, maxAge)
        }
    }

    fun resetSession() {
        remove(Key.USID)
        remove(Key.SID)
        remove(Key.CAMPAIGN_STATE)
    }

    fun clear() {
        sharedPreferences.edit().apply {
            clear()
            apply()
        }
    }

    var state: CampaignState
        get() = getString(Key.CAMPAIGN_STATE)?.let { CampaignState.valueOf(it) } ?: CampaignState.DEFAULT
        set(value) {
            // Uses put's default two-hour lifetime.
            put(Key.CAMPAIGN_STATE, value.name)
        }

    /**
     * Returns null for a missing key, an expired entry or a JSON null value. It also returns null
     * when the stored value is not a String, is not JSON, or lacks a numeric expireAt.
     */
    private fun getJSON(key: String): JSONObject? {
        try {
            sharedPreferences.getString(key, null)?.let {
                JSONObject(it).apply {
                    // Only a time strictly in the past counts as expired, so an entry is still
                    // valid at its exact expiry millisecond.
                    val expired = getLong(EXPIRE_AT) < System.currentTimeMillis()
                    if (expired) {
                        return null
                    }

                    if (isNull(VALUE)) {
                        return null
                    }

                    return this
                }
            } ?: return null
        } catch (_: ClassCastException) {
        } catch (_: JSONException) {
        }
        return null
    }

    companion object {
        private const val NAMESPACE = "aiDeal"

        private const val VALUE = "value"

        private const val EXPIRE_AT = "expireAt"

        @Volatile
        private var sharedInstance: CacheStorage? = null

        fun getInstance(application: Application): CacheStorage {
            return sharedInstance ?: synchronized(this) {
                val sharedPreferences = application.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE)

                // For null check
                sharedInstance ?: CacheStorage(sharedPreferences).also {
                    sharedInstance = it
                }
            }
        }
    }
}
