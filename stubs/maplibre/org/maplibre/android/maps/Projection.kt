// Stand-in for the MapLibre Android SDK: Web Mercator between LatLng and screen pixels. The world
// is 512 dp wide at zoom 0 and doubles with each zoom step; the camera target sits at the centre of
// the padded viewport, and the map is turned by the bearing (clockwise degrees from north).
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan
import org.maplibre.android.geometry.LatLng

class Projection internal constructor(private val map: MapLibreMap) {
    private class Frame(val worldPx: Double, val cx: Double, val cy: Double, val sx: Double, val sy: Double, val cos: Double, val sin: Double)

    private fun frame(): Frame {
        val camera = map.cameraPosition
        val view = map.view
        val worldPx = 512.0 * 2.0.pow(camera.zoom) * view.resources.displayMetrics.density
        val target = camera.target ?: LatLng(0.0, 0.0)
        val (left, top, right, bottom) = (camera.padding ?: DoubleArray(4)).toList()
        val b = Math.toRadians(camera.bearing)
        return Frame(
            worldPx, x(target.longitude) * worldPx, y(target.latitude) * worldPx,
            left + (view.width - left - right) / 2, top + (view.height - top - bottom) / 2, cos(b), sin(b),
        )
    }

    fun toScreenLocation(location: LatLng): PointF {
        val f = frame()
        val dx = x(location.longitude) * f.worldPx - f.cx
        val dy = y(location.latitude) * f.worldPx - f.cy
        return PointF((f.sx + dx * f.cos + dy * f.sin).toFloat(), (f.sy - dx * f.sin + dy * f.cos).toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val f = frame()
        val rx = point.x - f.sx
        val ry = point.y - f.sy
        val mx = (f.cx + rx * f.cos - ry * f.sin) / f.worldPx
        val my = (f.cy + rx * f.sin + ry * f.cos) / f.worldPx
        return LatLng(atan(sinh((1 - 2 * my) * PI)) * 180 / PI, mx * 360 - 180)
    }

    internal companion object {
        fun x(longitude: Double) = (longitude + 180) / 360

        fun y(latitude: Double): Double {
            val r = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
            return (1 - ln(tan(r / 2 + PI / 4)) / PI) / 2
        }
    }
}
