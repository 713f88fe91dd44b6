package com.ixlevo

import androidx.compose.ui.graphics.Color

/** Fixed colours that do not follow the theme. */
object FgSwatch {
    val black = Color(0xFF000000)
}
