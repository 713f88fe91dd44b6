package com.ixlevo

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Centres the popup on a point [centreX] to the right of the anchor's left edge and [lift] above
 * its top edge. */
internal class BubblePosition(
    private val centreX: Int,
    private val lift: Int,
) : PopupPositionProvider {
    /**
     * Window size and layout direction are ignored, so the popup is neither clamped nor mirrored.
     * Example: anchor left 100, centreX 40, width 60 gives x = 110.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset(
        x = anchorBounds.left + centreX - popupContentSize.width / 2,
        y = anchorBounds.top - lift - popupContentSize.height / 2,
    )
}
