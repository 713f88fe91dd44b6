package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant

// Fills the details list: header, facts, optional follow and map buttons, credit,
// actions, saved series, poster, translation, description, mute controls and the closing bar.
private fun LazyListScope.addDetailsItems(
    follow: YouFollow?,
    onShowOnMap: (() -> Unit)?,
    event: Event,
    savedSeries: String?,
    spanish: Boolean,
    feed: ManagedFeed?,
    now: Instant,
    showEnd: Boolean,
    onAuthCompleted: ((String) -> Unit) -> Unit,
    palette: FgPalette,
    eventKey: String,
    saved: Boolean,
    onToggleSaved: () -> Unit,
    expanded: Boolean,
    onToggleMuted: (Boolean) -> Unit,
) {
    // Each key must be unique in this list, because Compose rejects duplicate keys. Fixed keys
    // keep item state and scroll position when optional rows come and go.
    item(key = "header") { DetailsHeaderCard(event, spanish) }
    item(key = "facts") { DetailsFacts(event, spanish, now, showEnd) }
    // Follow buttons need a wired access as well as a follow. Mute controls below only need a
    // follow and a feed.
    if (follow != null && follow.access.wired) {
        item(key = "follow") { FollowDetailsButtons(follow, event, spanish, onAuthCompleted) }
    }
    if (onShowOnMap != null) {
        item(key = "show-on-map") {
            // The 44dp minimum height keeps the tap target usable even though the text is shorter.
            Text(
                text = if (spanish) "Mostrar en el mapa" else "Show on map",
                color = palette.accent,
                style = FgType.label17Bold,
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .testTag("details-show-on-map")
                    .fgPressable(onShowOnMap),
            )
        }
    }
    event.discoveryCredit?.let { credit -> item(key = "credit") { DetailsCredit(credit, spanish) } }
    item(key = "actions") { DetailsActionRow(event, eventKey, spanish, now, saved, onToggleSaved) }
    savedSeries?.let {
        item(key = "saved-series") {
            Text(
                text = it,
                color = palette.secondaryInk,
                style = FgType.body13,
                modifier = Modifier.testTag("details-saved-series"),
            )
        }
    }
    // The flag passed to PosterImage applies only here. The poster row is left out entirely when
    // the flyer URL is not allowed.
    if (posterAllowed(event.flyerURL)) {
        item(key = "flyer") { PosterImage(event, true, spanish, Modifier.testTag("event-detail-poster")) }
    }
    DetailsText.translation(event, spanish)?.let { text ->
        item(key = "translation") { Text(text, color = palette.secondaryInk, style = FgType.body14) }
    }
    item(key = "description") { DetailsDescription(event, spanish, expanded) }
    if (follow != null && feed != null) {
        item(key = "mute-controls") {
            MuteDetailsControls(follow, event, eventKey, feed, spanish, now, onToggleMuted)
        }
    }
    item(key = "closing") {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(12.dp)
                .clip(ClosingShape)
                .background(palette.accent),
        )
    }
}

/**
 * Created once at file level so recomposition reuses the same shape.
 */
private val ClosingShape = FgContinuousShape(4.dp)
