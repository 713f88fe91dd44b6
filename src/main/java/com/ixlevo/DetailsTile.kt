package com.ixlevo

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/**
 * One entry in the icon grid: an [icon] drawn in [tint] with its [label],
 * and a [tag] for accessibility. [filled] picks a filled rather than an
 * outlined tile. [description]/[state]/[selected]/[onClickLabel] are
 * optional accessibility details. [onClick] runs when the tile is tapped.
 */
internal class DetailsTile(
    @DrawableRes val icon: Int,
    val label: String,
    val tint: Color,
    val tag: String,
    val filled: Boolean = false,
    val description: String? = null,
    val state: String? = null,
    val selected: Boolean? = null,
    val onClickLabel: String? = null,
    val onClick: () -> Unit,
)
