package com.ixlevo

import androidx.compose.runtime.Composable

object FgTheme {
    /**
     * Outside an FgTheme call this returns the default, maroonLight.
     */
    val palette: FgPalette
        @Composable
        get() = LocalFgPalette.current

    /** The type roles; the same at every theme. */
    val type: FgType get() = FgType
}
