package com.ixlevo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
private fun DetailsToolbar(
    event: Event?,
    spanish: Boolean,
    onLanguage: (Boolean) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
    onShareImage: () -> Unit,
) {
    val pal = FgTheme.palette
    val context = LocalContext.current
    // Remembered so the menu's open state survives recomposition. It starts closed and resets when
    // this toolbar leaves composition.
    val securityMenuOpen = remember { mutableStateOf(false) }
    // Caps the font scale for everything drawn inside the toolbar.
    FgFontScaleCap(maxScale = 1.353f) {
        // Arguments are passed by position, so their order must match DetailsToolbarContent's
        // parameter list exactly.
        DetailsToolbarContent(
            modifier,
            onLanguage,
            spanish,
            pal,
            true,
            onClose,
            onShareImage,
            event,
            context,
            securityMenuOpen,
        )
    }
}
