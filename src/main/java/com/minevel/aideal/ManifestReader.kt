/*
 * Reads the app's manifest meta-data and reports whether data collection is enabled. The first
 * getInstance call loads ApplicationInfo with meta-data and caches the reader, and later calls
 * reuse it.
 */
package com.minevel.aideal

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

class ManifestReader(private val info: ApplicationInfo) {

    companion object {
        const val MANIFEST_APR_DATA_COLLECTION_ENABLED = "apr_data_collection"

        @Volatile
        private var INSTANCE: ManifestReader? = null

        fun getInstance(application: Application): ManifestReader {
            return INSTANCE ?: synchronized(this) {
                val info = application.packageManager.getApplicationInfo(
                        application.packageName,
                        PackageManager.GET_META_DATA)
                INSTANCE ?: ManifestReader(info).also { INSTANCE = it }
            }
        }
    }

    /**
     * Missing meta-data and a missing key both count as enabled.
     */
    val dataCollectionEnabled: Boolean
        get() = info.metaData?.getBoolean(MANIFEST_APR_DATA_COLLECTION_ENABLED, true) ?: true
}
