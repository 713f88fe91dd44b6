/*
 * Declares the calls that build a menu: item describes one clickable row with optional icon, tint,
 * check, tag and supporting text, and divider adds a separator.
 */
package com.ixlevo

import androidx.compose.ui.graphics.Color

interface FgMenuScope {
    /**
     * One row.
     */
    fun item(
        label: String,
        trailingIcon: Int? = null,
        iconTint: Color? = null,
        checked: Boolean = false,
        tag: String? = null,
        supportingText: String? = null,
        onClick: () -> Unit,
    )

    fun divider()
}
