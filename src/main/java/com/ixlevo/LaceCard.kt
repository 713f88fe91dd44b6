package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A full-width card: the panel under a faint [wash], in the medium shape with a rule outline. */
@Composable
fun LaceCard(wash: LaceCardWash, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val palette = FgTheme.palette
    val tint = when (wash) {
        LaceCardWash.Cool -> Color(0xFF4A78B0).copy(alpha = if (palette.isDark) 0.14f else 0.07f)
    }
    Box(
        modifier
            .fillMaxWidth()
            .fgStroke(FgShapes.medium, palette.rule, 1.dp, FgStroke.Inside)
            .clip(FgShapes.medium)
            .background(palette.panel)
            .background(tint),
    ) { content() }
}
