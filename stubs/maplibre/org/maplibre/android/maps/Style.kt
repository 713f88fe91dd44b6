// Stand-in for the MapLibre Android SDK: a map style. The stand-in fetches no style document, so a
// loaded style has no layers and getLayer answers null.
package org.maplibre.android.maps

import org.maplibre.android.style.layers.Layer

class Style internal constructor(internal val uri: String?) {
    fun getLayer(layerId: String): Layer? = null

    class Builder {
        internal var uri: String? = null

        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
