package com.ixlevo

import androidx.compose.ui.text.font.FontFamily

/** The monospaced face for figures and summaries. */
val FgMono: FontFamily = FontFamily.Monospace
