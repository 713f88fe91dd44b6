/*
 * Holds the vertical slide transitions used to show and hide a navigation sheet.
 */
package com.ixlevo

import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal object NavSheetMotion {
    /**
     * Slides in over the full height in 350 ms and slides out faster, in 250 ms.
     */
    val enter = slideInVertically(tween(350, easing = FastOutSlowInEasing)) { it }
    val exit = slideOutVertically(tween(250, easing = FastOutLinearInEasing)) { it }
}
