/*
 * Holds Compose-observable camera state and turns it into orientation text. Bearing counts as
 * aligned with a heading when MapNorth.angularDistance is within 0.5 degrees.
 */
package com.ixlevo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MapCameraReadout {
    var bearing by mutableDoubleStateOf(0.0)
    var scale by mutableStateOf<String?>(null)
    var settled by mutableStateOf(false)
    var fultonInView by mutableStateOf(true)

    fun aligned(heading: Double): Boolean =
        MapNorth.angularDistance(bearing, heading) <= 0.5

    val trueNorth: Boolean
        get() = aligned(0.0)

    val gridNorth: Boolean
        get() = aligned(318.6221926483163)

    /**
     * gridNorth is tested first, so it wins when both checks hold. Until settled, only the base
     * label is shown; after that, the rounded heading is appended, plus gridUnavailable text when
     * fultonInView is false.
     */
    fun orientationValue(spanish: Boolean): String {
        val base = when {
            gridNorth -> MapText.gridNorth(spanish)
            trueNorth -> MapText.trueNorth(spanish)
            else -> MapText.custom(spanish)
        }
        if (!settled) return base
        return base + MapText.heading(spanish, MapNorth.normalized(Math.round(bearing).toDouble())) +
            if (fultonInView) "" else MapText.gridUnavailable(spanish)
    }
}
