package com.ixlevo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Heading for a market section: its title and its count, stacked in a column when large
// is set and laid out in a row otherwise.
@Composable
private fun MarketResultHeading(title: String, count: String, large: Boolean) {
    val palette = FgTheme.palette
    // Held as lambdas so both layouts emit the same texts, test tags and heading semantics.
    val titleContent = @Composable {
        Text(
            title,
            Modifier
                .semantics { heading() }
                .testTag("market-section-title"),
            color = palette.ink,
            style = fgType(20f, true),
        )
    }
    val countContent = @Composable {
        Text(
            count,
            Modifier.testTag("business-directory-count"),
            color = palette.muted,
            style = FgType.caption12,
        )
    }
    if (large) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            titleContent()
            countContent()
        }
    } else {
        // Bottom alignment keeps the smaller count level with the title's lower edge.
        Row(verticalAlignment = Alignment.Bottom) {
            // The weight gives the title all the width left after the spacer and count, so a long
            // title wraps instead of pushing the count off the end of the row.
            Box(Modifier.weight(1f)) { titleContent() }
            Spacer(Modifier.size(8.dp))
            countContent()
        }
    }
}
