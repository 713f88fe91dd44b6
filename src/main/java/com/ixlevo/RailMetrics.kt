package com.ixlevo

import androidx.compose.ui.unit.dp

/**
 * Shared layout metrics for the grouped rail.
 */
object RailMetrics {
    /**
     * Shared dp values, so every rail row lines up the same.
     */
    val gutter = 40.dp
    val railX = 15.dp
    val dotSize = 11.dp
    val dotTop = 4.dp
}
