// Stand-in for the MapLibre Android SDK: typed style properties, named as in the style document.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/**
 * Colours stay Ints here, unlike MapLibre, which turns them into rgba strings; lineWidth also
 * lacks MapLibre's Float overload.
 */
object PropertyFactory {
    @JvmStatic fun fillColor(value: Int) = PropertyValue("fill-color", value)
    @JvmStatic fun fillOutlineColor(value: Int) = PropertyValue("fill-outline-color", value)
    @JvmStatic fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)
    @JvmStatic fun lineColor(value: Int) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Expression) = PropertyValue("line-width", value)
    @JvmStatic fun lineOpacity(value: Float) = PropertyValue("line-opacity", value)
    @JvmStatic fun textColor(value: Int) = PropertyValue("text-color", value)
    @JvmStatic fun textSize(value: Float) = PropertyValue("text-size", value)
    @JvmStatic fun textHaloColor(value: Int) = PropertyValue("text-halo-color", value)
    @JvmStatic fun textHaloWidth(value: Float) = PropertyValue("text-halo-width", value)
    @JvmStatic fun textTransform(value: String) = PropertyValue("text-transform", value)
    @JvmStatic fun textFont(value: Array<String>) = PropertyValue("text-font", value)
    @JvmStatic fun backgroundColor(value: Int) = PropertyValue("background-color", value)
    @JvmStatic fun visibility(value: String) = PropertyValue("visibility", value)
}
