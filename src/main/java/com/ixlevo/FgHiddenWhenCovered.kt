package com.ixlevo

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics

/** While [covered], the element keeps its place but is neither drawn nor read out. */
fun Modifier.fgHiddenWhenCovered(covered: Boolean): Modifier =
    if (covered) graphicsLayer { alpha = 0f }.clearAndSetSemantics {} else this
