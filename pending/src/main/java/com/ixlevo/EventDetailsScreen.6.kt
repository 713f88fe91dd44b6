package com.ixlevo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp
import java.time.Instant

// Facts block of an event: date and time, venue, address, doors,
// approximation note, admission and source handle.
@Composable
private fun DetailsFacts(event: Event, spanish: Boolean, now: Instant, approximate: Boolean) {
    val palette = FgTheme.palette
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Simple line breaking with no hyphenation keeps each part of the date whole instead of
        // split across lines.
        Text(
            DetailsText.dateTime(event, spanish, now),
            Modifier
                .fillMaxWidth()
                .testTag("event-detail-date"),
            color = palette.ink,
            style = FgType.detailDate.copy(lineBreak = LineBreak.Simple, hyphens = Hyphens.None),
        )
        Text(
            EventDisplayText.place(event.venue.text(spanish)),
            color = palette.ink,
            style = FgType.detailVenue,
        )
        // An empty address is dropped rather than shown as an empty Text, which would still take
        // an 8dp gap from spacedBy.
        EventDisplayText.place(event.address.text(spanish)).takeIf(String::isNotEmpty)?.let {
            Text(it, color = palette.muted, style = FgType.body15)
        }
        DetailsText.doorsLine(event, spanish)?.let {
            Text(it, color = palette.ink, style = FgType.body15)
        }
        if (approximate) {
            Text(
                ApproximationText.pin(spanish),
                color = palette.accent,
                style = FgType.label14Bold,
            )
        }
        val admission = DetailsText.admission(event.admission, spanish)
        Row(verticalAlignment = Alignment.CenterVertically) {
            DetailsAdmissionGlyph(admission.glyph, palette.coverChargeInk, size = 14.dp.fgScaled())
            Spacer(Modifier.width(8.dp))
            Text(admission.text, color = palette.coverChargeInk, style = FgType.caption12Bold)
        }
        // The row is only built when a handle exists; merged semantics make the icon and the
        // handle read as one element.
        DetailsText.handle(event.sourceProfile)?.let { handle ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .testTag("event-detail-handle")
                    .semantics(mergeDescendants = true) {},
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon sits centered in a slightly wider slot that scales with it.
                Box(Modifier.width(18.4.dp.fgScaled()), contentAlignment = Alignment.Center) {
                    // Null content description leaves only the handle text announced.
                    FgIcon(
                        FgIcons.searchBold,
                        null,
                        Modifier.size(16.dp.fgScaled()),
                        palette.ink
                    )
                }
                // This gap is not scaled, so only the icon slot grows with scale.
                Spacer(Modifier.width(7.3.dp))
                Text(handle, color = palette.ink, style = FgType.label15Bold)
            }
        }
    }
}
