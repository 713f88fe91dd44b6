package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** A pill button with a text label; the secondary variant sits on the action surface in accent text. */
@Composable
fun LaceActionButton(label: String, onClick: () -> Unit, variant: LaceButtonVariant, modifier: Modifier = Modifier) {
    val palette = FgTheme.palette
    val (fill, ink) = when (variant) {
        LaceButtonVariant.Secondary -> palette.action to palette.accent
    }
    Box(
        modifier
            .heightIn(min = 44.dp)
            .clip(FgPillShape)
            .background(fill)
            .fgPressable(onClick = onClick, role = Role.Button)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = ink, style = FgType.label15Bold)
    }
}
