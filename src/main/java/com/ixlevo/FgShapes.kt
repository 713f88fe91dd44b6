package com.ixlevo

import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** Continuous-cornered shapes on Material's medium (12 dp) and extra-large (28 dp) radii. */
object FgShapes {
    val medium: Shape = FgContinuousShape(12.dp)
    val extraLarge: Shape = FgContinuousShape(28.dp)
}

/** The event card's shape. */
val fgCardShape: Shape = FgShapes.medium
