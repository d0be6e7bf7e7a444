/*
 * Keeps values in one private SharedPreferences file, each wrapped in a JSON object with its
 * expiry time, and returns them only while they are unexpired. All typed getters go through
 * getJSON, which gives null for absent, expired, null-valued or unparsable entries, and put stamps
 * the expiry. The session keys can be re-stamped or removed together, and the campaign state is
 * kept as an enum name under its own key.
 */
package com.minevel.aidealsdk

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

internal open class AIDCacheStorage(private val sharedPreferences: SharedPreferences) {
    fun getString(key: String): String? {
        // The return inside let leaves the method with the value at once; a null from getJSON
        // makes the whole call null.
        return getJSON(key)?.let { return it.getString(VALUE) }
    }

    fun getLong(key: String): Long? {
        return getJSON(key)?.let { return it.getLong(VALUE) }
    }

    fun getInt(key: String): Int? {
        return getJSON(key)?.let { return it.getInt(VALUE) }
    }

    fun getBoolean(key: String): Boolean? {
        return getJSON(key)?.let { return it.getBoolean(VALUE) }
    }

    fun put(key: String, value: Any, maxAge: Int) {
        val jsonValue = JSONObject()
        // maxAge is in seconds, so 7200 gives now plus 7,200,000 ms; multiplying by 1000L widens
        // to Long first, so large ages do not overflow Int.
        val expireAt = System.currentTimeMillis() + maxAge * 1000L
        jsonValue.put(EXPIRE_AT, expireAt)
        jsonValue.put(VALUE, value)

        with (sharedPreferences.edit()) {
            putString(key, jsonValue.toString())
            // apply writes to disk in the background, but later reads through the same
            // SharedPreferences already see the new value.
            apply()
        }
    }

    /**
     * The default lifetime is the two-hour session age.
     */
    fun put(key: String, value: Any) = put(key, value, AID_SESSION_MAX_AGE)

    fun remove(key: String) {
        with (sharedPreferences.edit()) {
            remove(key)
            apply()
        }
    }

    /**
     * Stores each present session value again with an expiry of maxAge seconds from now; keys that
     * are already missing or expired stay absent.
     */
    fun setSessionExpires(maxAge: Int) {
        getString(AID_USID_KEY)?.let {
            put(AID_USID_KEY, it, maxAge)
        }
        getString(AID_SID_KEY)?.let {
            put(AID_SID_KEY, it, maxAge)
        }
        getString(AID_CAMPAIGN_STATE_KEY)?.let {
            put(AID_CAMPAIGN_STATE_KEY, it, maxAge)
        }
    }

    fun resetSession() {
        remove(AID_USID_KEY)
        remove(AID_SID_KEY)
        remove(AID_CAMPAIGN_STATE_KEY)
    }

    fun clear() {
        with (sharedPreferences.edit()) {
            clear()
            apply()
        }
    }

    var state: AIDCampaignState
        get() {
            val state = getString(AID_CAMPAIGN_STATE_KEY)
            return if (state != null) {
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // constant.
                AIDCampaignState.valueOf(state)
            }
            else {
                // A missing or expired state reads as DEFAULT.
                AIDCampaignState.DEFAULT
            }
        }
        set(value) {
            put(AID_CAMPAIGN_STATE_KEY, value.name)
        }

    private fun getJSON(key: String): JSONObject? {
        return try {
            val value = sharedPreferences.getString(key, null) ?: return null
            val json = JSONObject(value)
            val expireAT = json.getLong(EXPIRE_AT)
            // Expired entries read as null but stay stored until they are overwritten or removed.
            if (expireAT < System.currentTimeMillis()) return null
            if (json.isNull(VALUE)) return null

            json
        }
        catch (e: ClassCastException) {
            null
        }
        catch (e: JSONException) {
            null
        }
    }

    companion object {
        private const val NAMESPACE = "aiDeal"

        private const val VALUE = "value"
        private const val EXPIRE_AT = "expireAt"

        @Volatile
        private var INSTANCE: AIDCacheStorage? = null
        fun getInstance(application: Application): AIDCacheStorage {
            // The volatile field lets the fast path skip the lock, and the second check inside the
            // lock stops two threads from each creating an instance.
            return INSTANCE ?: synchronized(this) {
                val sharedPreferences = application.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE)
                INSTANCE ?: AIDCacheStorage(sharedPreferences).also { INSTANCE = it }
            }
        }
    }
}
