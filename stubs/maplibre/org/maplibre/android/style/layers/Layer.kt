// Stand-in for the MapLibre Android SDK: a style layer, holding the properties set on it.
package org.maplibre.android.style.layers

class Layer internal constructor() {
    private val properties = mutableMapOf<String, Any?>()
    private var maxZoom = 24f

    fun setProperties(vararg values: PropertyValue<*>) {
        for (value in values) properties[value.name] = value.value
    }

    fun setMaxZoom(zoom: Float) { maxZoom = zoom }
}
