/*
 * Holds menu entries as data: Item keeps one row's text, icon, state and click action, and Divider
 * is a separator with no fields.
 */
package com.ixlevo

import androidx.compose.ui.graphics.Color

internal sealed interface FgMenuRow {
    class Item(
        val label: String,
        val icon: Int?,
        val iconTint: Color?,
        val checked: Boolean,
        val tag: String?,
        val supportingText: String?,
        val onClick: () -> Unit,
    ) : FgMenuRow
    object Divider : FgMenuRow
}
