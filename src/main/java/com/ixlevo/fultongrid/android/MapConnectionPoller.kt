package com.ixlevo.fultongrid.android

import androidx.compose.runtime.MutableState
import com.ixlevo.MapStyle
import kotlinx.coroutines.delay
import org.maplibre.android.MapLibre
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

internal suspend fun pollMapConnection(
    connected: MutableState<Boolean>,
    styleFailed: MutableState<Boolean>,
    map: MutableState<MapLibreMap?>,
    dark: Boolean,
) {
    // Connectivity poll every two seconds; an unknown answer counts as online.
    while (true) {
        // A check that throws gives null, so only an explicit false counts as offline.
        val offline = runCatching { MapLibre.isConnected() }.getOrNull() == false
        // On coming back online after a failed style load, load the style again.
        if (!offline && !connected.value && styleFailed.value) map.value?.setStyle(
            Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty"),
        ) { MapStyle.apply(it, dark) }
        // This is set after the reload check, so the style reloads once per offline-to-online
        // change, not on every poll.
        connected.value = !offline
        delay(2_000)
    }
}
