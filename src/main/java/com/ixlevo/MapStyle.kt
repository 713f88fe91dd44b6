package com.ixlevo

import android.graphics.Color
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.PropertyValue

/**
 * Iterates [MapStyleTable.forMode], looks up each layer at runtime, turns
 * every entry in `props` into the matching typed [PropertyFactory] setter,
 * and follows up with `setMaxZoom` when the entry carries a `maxzoom`.
 *
 * Layers that are not present in the style are skipped.
 */
object MapStyle {

    private val missing = mutableSetOf<String>()

    fun apply(style: Style, dark: Boolean) {
        for (override in MapStyleTable.forMode(dark)) {
            // Values are converted once per override, before any layer lookup, so an unknown key
            // or wrongly typed value throws even when none of the listed layers exists in the
            // style.
            val propValues = override.props
                .filterKeys { it != "maxzoom" } // routed to setMaxZoom below
                .map { (key, value) -> property(key, value) }
                .toTypedArray()
            // A `maxzoom` that is not a Number becomes null and is ignored without error.
            val maxZoom = (override.props["maxzoom"] as? Number)?.toFloat()

            for (layerId in override.layers) {
                val layer = style.getLayer(layerId) ?: continue
                // An override holding only `maxzoom` has no setters, so `setProperties` is
                // skipped.
                if (propValues.isNotEmpty()) layer.setProperties(*propValues)
                if (maxZoom != null) layer.setMaxZoom(maxZoom)
            }
        }
    }

    /**
     * Throws if the value is not a String or not a color `Color.parseColor` accepts.
     */
    private fun color(value: Any?): Int = Color.parseColor(value as String)

    /**
     * Map a properties-bag entry to a typed [PropertyValue] by switching on
     * the key. Unknown keys raise an [IllegalStateException].
     */
    private fun property(key: String, value: Any?): PropertyValue<*> = when (key) {
        "fill-color" -> PropertyFactory.fillColor(color(value))
        "fill-outline-color" -> PropertyFactory.fillOutlineColor(color(value))
        "fill-opacity" -> PropertyFactory.fillOpacity((value as Number).toFloat())

        "line-color" -> PropertyFactory.lineColor(color(value))
        "line-width" -> {
            @Suppress("UNCHECKED_CAST")
            val pairs = value as List<Pair<Number, Number>>
            // Width grows exponentially with base 1.2 between stops; e.g. stops (10,1),(16,4) give
            // 1 at zoom 10 and 4 at 16. Stops must be in ascending zoom order.
            PropertyFactory.lineWidth(
                Expression.interpolate(
                    Expression.exponential(1.2f),
                    Expression.zoom(),
                    *pairs.map { (stop, w) ->
                        Expression.stop(stop.toFloat(), w.toFloat())
                    }.toTypedArray(),
                ),
            )
        }
        "line-opacity" -> PropertyFactory.lineOpacity((value as Number).toFloat())

        "text-color" -> PropertyFactory.textColor(color(value))
        "text-size" -> PropertyFactory.textSize((value as Number).toFloat())
        "text-halo-color" -> PropertyFactory.textHaloColor(color(value))
        "text-halo-width" -> PropertyFactory.textHaloWidth((value as Number).toFloat())
        "text-transform" -> PropertyFactory.textTransform(value as String)
        "text-font" -> {
            @Suppress("UNCHECKED_CAST")
            val fonts = value as List<String>
            PropertyFactory.textFont(fonts.toTypedArray())
        }

        "background-color" -> PropertyFactory.backgroundColor(color(value))

        "visibility" -> PropertyFactory.visibility(value as String)

        else -> error("map style key '$key' is not in the allow-list")
    }

}
