// Stand-in for the MapLibre Android SDK (its native renderer can't load here): the library's
// singleton, with only what the app calls.
package org.maplibre.android

import android.content.Context
import android.net.ConnectivityManager

class MapLibre private constructor(private val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext).also { instance = it }

        /** Whether the device has a connected network; throws before [getInstance]. */
        @JvmStatic
        @Synchronized
        fun isConnected(): Boolean {
            val manager = checkNotNull(instance) { "MapLibre.getInstance was not called" }
                .context.getSystemService(ConnectivityManager::class.java)
            @Suppress("DEPRECATION")
            return manager?.activeNetworkInfo?.isConnected == true
        }
    }
}
