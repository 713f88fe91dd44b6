package com.ixlevo

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp
import java.util.Locale

/** Continuous-curve card shape. */
private val CardShape = FgContinuousShape(12.dp)

/** Language toggle button click logic: flips the language flag. */
internal fun detailsEnglishButton(onLanguageChange: (Boolean) -> Unit, englishIsOn: Boolean) {
    // The callback receives the new state, so pressing while English is on requests false.
    onLanguageChange(!englishIsOn)
}

/** Toolbar overflow-menu content: Create Share Image, then Tickets (when a
 *  ticket URL exists), then Original Post (when a source URL exists). */
internal fun FgMenuScope.detailsToolbarItems(
    spanish: Boolean,
    event: Event,
    context: Context,
    onCreateShareImage: () -> Unit,
) {
    // Items appear in call order. This one is unconditional, so the menu always has an entry even
    // when an event has no ticket or source URL.
    item(
        title = ShareCardText.title(spanish),
        icon = FgIcons.share,
        testTag = "details-create-share-image",
    ) { onCreateShareImage() }
    // Events with a ticket URL get a Tickets entry.
    event.ticketURL?.let { url ->
        item(
            title = DetailsText.tickets(spanish),
            icon = FgIcons.ticket,
            testTag = "event-detail-tickets",
        ) { launch(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)), spanish) }
    }
    // Events with a source URL get a caution-labeled link to the original post.
    event.sourceURL?.let { url ->
        item(
            title = DetailsText.original(spanish),
            icon = FgIcons.arrowOutward,
            supportingText = DetailsText.originalCaution(spanish),
            testTag = "event-detail-original-post",
        ) { launch(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)), spanish) }
    }
}

// --- Header card ---------------------------------------------------------

@Composable
private fun DetailsHeaderCard(event: Event, spanish: Boolean) {
    val palette = FgTheme.palette
    // Computed once: the band's accessibility description uses this mixed-case name, while the
    // visible label shows it uppercased.
    val category = fullName(event.category, spanish)
    // Clipping the column gives both the accent band and the title panel the card's
    // continuous-curve shape.
    Column(modifier = Modifier.fillMaxWidth().clip(CardShape)) {
        // Solid accent-color top band.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(palette.accent)
                .clearAndSetSemantics {
                    // Replacing the children's semantics makes the glyph and label announce as a
                    // single heading, read from the mixed-case name rather than the all-caps text.
                    heading()
                    contentDescription = category
                }
                .padding(16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 13.3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CategoryGlyph(event.category, 13.dp, palette.onAccent)
                Spacer(Modifier.width(8.dp))
                // Locale.ROOT keeps the uppercasing the same on every device locale, such as the
                // Turkish dotted i. The weight gives the label whatever width the glyph and spacer
                // leave.
                Text(
                    text = category.uppercase(Locale.ROOT),
                    color = palette.onAccent,
                    style = FgType.kicker11,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // Action-colored panel with the event title.
        Text(
            text = event.title.text(spanish),
            color = palette.ink,
            style = FgType.detailTitle.copy(lineBreak = LineBreak.Simple, hyphens = Hyphens.None),
            modifier = Modifier
                .testTag("event-detail-title")
                .semantics { heading() }
                .fillMaxWidth()
                .background(palette.action)
                .padding(20.dp),
        )
    }
}
