package com.ixlevo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** A group heading inside a list, in the section-label style. */
@Composable
fun ListSectionHeader(title: String, palette: FgPalette, modifier: Modifier = Modifier) {
    Text(
        title,
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 6.dp)
            .semantics { heading() },
        color = palette.secondaryInk,
        style = FgType.sectionHeading11,
    )
}
