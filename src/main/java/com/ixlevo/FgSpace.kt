package com.ixlevo

import androidx.compose.ui.unit.dp

/** Vertical gaps between list sections and items. */
object FgSpace {
    /** Before a section that starts a new group of the page */
    val sectionGapFocusedGroup = 28.dp

    /** Between closely related items */
    val itemGapCramped = 8.dp

    /** Before an item that should stand apart */
    val itemGapFeatured = 20.dp
}
