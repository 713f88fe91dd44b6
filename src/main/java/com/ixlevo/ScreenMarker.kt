package com.ixlevo

// On-screen pin layout: the screen anchor position paired with the marker's
// width and height, used for hit-testing.
data class ScreenMarker(val id: String, val anchor: ScreenPointDp, val w: Double, val h: Double)
