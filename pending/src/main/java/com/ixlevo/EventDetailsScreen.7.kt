package com.ixlevo

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

private val CardShape = FgContinuousShape(12.dp)

// Credit card of the event details, with its text and a link button that opens the credit URL.
@Composable
private fun DetailsCredit(credit: DiscoveryCredit, spanish: Boolean) {
    val palette = FgTheme.palette
    val context = LocalContext.current
    val shape = CardShape

    // The stroke comes before the clip so the clip does not cut it; the clip comes before the
    // background so the fill follows the rounded shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("valley-echoes-credit")
            .fgStroke(shape, palette.creditOutline, 1.dp, FgStroke.Centered)
            .clip(shape)
            .background(palette.action)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            DetailsText.creditKicker(spanish),
            color = palette.ink,
            style = FgType.kicker11,
        )
        Text(
            DetailsText.creditBody(spanish),
            modifier = Modifier.fillMaxWidth(),
            color = palette.ink,
            style = FgType.body16,
        )
        // Keyed on everything the lambda captures, so the same click handler is reused across
        // recompositions and rebuilt only when the context, credit or language changes.
        val openCredit = remember(context, credit, spanish) {
            { context.launch(Intent(Intent.ACTION_VIEW, Uri.parse(credit.url)), spanish) }
        }
        // The press handler is placed before the padding, so the whole row, padding included,
        // responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("valley-echoes-link")
                .fgPressable(
                    onClick = openCredit,
                    contentDescription = DetailsText.creditHint(spanish),
                )
                .heightIn(min = 52.dp)
                .clip(shape)
                .background(palette.creditButton)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight takes the remaining width, which pushes the arrow icon to the end.
            Text(
                DetailsText.creditButton(spanish),
                modifier = Modifier.weight(1f),
                color = palette.onCreditButton,
                style = FgType.creditLink,
            )
            // No content description here, because the row already carries one.
            FgIcon(
                FgIcons.arrowOutward,
                null,
                Modifier.size(24.dp.fgScaled()),
                palette.onCreditButton,
            )
        }
    }
}
