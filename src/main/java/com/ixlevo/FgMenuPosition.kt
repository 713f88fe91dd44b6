/*
 * Places a popup menu over its anchor, with its top edge room pixels above the anchor's top and
 * its end edge room pixels past the anchor's end, then clamps it inside the window.
 */
package com.ixlevo

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class FgMenuPosition(private val room: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // In left-to-right layout, an anchor right edge of 300, a menu width of 200 and a room of
        // 8 give x = 108, so the menu's right edge lands at 308.
        val x = if (layoutDirection == LayoutDirection.Ltr) {
            anchorBounds.right - popupContentSize.width + room
        } else {
            anchorBounds.left - room
        }
        val y = anchorBounds.top - room
        // maxOf keeps each upper bound at least 0, so a menu larger than the window pins to 0
        // instead of coerceIn throwing on an inverted range.
        return IntOffset(
            x.coerceIn(0, maxOf(0, windowSize.width - popupContentSize.width)),
            y.coerceIn(0, maxOf(0, windowSize.height - popupContentSize.height)),
        )
    }
}
