package com.ixlevo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Status line for the market screen, with an optional spinner before the text.
@Composable
private fun MarketStatusLine(text: String, tag: String, spinner: Boolean) {
    val palette = FgTheme.palette
    Row(
        modifier = Modifier.testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is optional, but the status text is always shown.
        if (spinner) FgActivityIndicator(color = palette.secondaryInk, size = 18.dp)
        Text(text, color = palette.muted, style = FgType.body16)
    }
}

// Message followed by a tappable retry label.
@Composable
private fun MarketRetryBlock(text: String, tag: String, spanish: Boolean, onRetry: () -> Unit) {
    val palette = FgTheme.palette
    Column(modifier = Modifier.testTag(tag), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(text, color = palette.muted, style = FgType.body16)
        // The retry tag is derived from the block's tag, so "market-error" gives
        // "market-error-retry". heightIn comes before padding, so the 44dp minimum counts the 12dp
        // top and bottom padding, leaving at least 20dp for the label.
        Text(
            text = MarketText.retry(spanish),
            color = palette.accent,
            style = FgType.label15Bold,
            modifier = Modifier
                .heightIn(min = 44.dp)
                .fgPressable(onClick = onRetry)
                .padding(vertical = 12.dp)
                .testTag("$tag-retry"),
        )
    }
}
