/*
 * Renders one row of the map-list sheet for the event at a given list index, wrapping a header, an
 * event card and an optional note in a column. Each call reads the event, checks whether its ID is
 * in the link state's selected set, and uses that one flag for the row tint, the header label and
 * the card. The header's details button forwards to the outer open callback through
 * OpenEventAction with the day map. The card's own open callback goes to SelectLinkedAction with
 * the screen state and allowed IDs instead.
 */
package com.ixlevo.fultongrid.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.ixlevo.Event
import com.ixlevo.EventMapLinkRows
import com.ixlevo.EventMapLinkState
import com.ixlevo.FgPalette
import com.ixlevo.FgType
import com.ixlevo.MapLocationID
import com.ixlevo.MapSheetCard
import com.ixlevo.MapScreenState
import com.ixlevo.MapText
import com.ixlevo.fgPressable
import java.time.Instant
import java.time.LocalDate

// The lazy-list item content for the map-list sheet.

/** One map-list row: link label, details button, event card and a no-location note. */
internal class MapListSheetItems(
    private val items: List<Event>,
    private val link: EventMapLinkState,
    private val palette: FgPalette,
    private val dayOf: Map<String, String?>,
    private val approximateIDs: Set<String>,
    private val allUpcoming: Boolean,
    private val spanish: Boolean,
    private val now: Instant,
    private val today: LocalDate,
    private val savedIds: Set<String>,
    private val state: MapScreenState,
    private val allowedIDs: Set<String>,
    private val onOpenEvent: (String, String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val event = items[index]
        // Computed once so the tint, the label text and the card's mapSelected always agree.
        val selected = event.id in link.selectedIDs
        Column(
            Modifier
                .fillMaxWidth()
                .testTag("map-linked-row-${event.id}")
                .then(
                    if (selected) {
                        // Selected rows get the accent color at 12% opacity behind the whole
                        // column.
                        Modifier.background(
                            palette.accent.copy(alpha = 0.12f),
                        )
                    } else {
                        // Passing the bare Modifier to then leaves the chain unchanged for
                        // unselected rows.
                        Modifier
                    }
                ),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The number from link.numbers may be absent for this event. clearAndSetSemantics
                // with an empty block drops this label from the accessibility tree.
                Text(
                    text = EventMapLinkRows.value(link.numbers[event.id], selected, spanish),
                    style = FgType.caption12,
                    color = palette.accent,
                    modifier = Modifier.weight(1f).clearAndSetSemantics { },
                )
                // The 44dp minimum height sets the touch target. Padding comes after fgPressable,
                // so the 8dp sides fall inside the pressable area.
                Text(
                    MapText.openDetails(spanish),
                    style = FgType.label13Bold, color = palette.accent,
                    modifier = Modifier.heightIn(min = 44.dp)
                        .testTag("map-linked-details-${event.id}")
                        .fgPressable(
                            onClick = {
                                OpenEventAction(onOpenEvent, event, dayOf)()
                            },
                            role = Role.Button,
                        ).padding(horizontal = 8.dp),
                )
            }
            // This card reuses the same map number and selection flag as the header label. Its
            // open callback reaches SelectLinkedAction, not onOpenEvent.
            MapSheetCard(
                event = event,
                day = dayOf[event.id],
                approximate = event.id in approximateIDs,
                allUpcoming = allUpcoming,
                spanish = spanish,
                now = now,
                today = today,
                saved = event.id in savedIds,
                onOpenEvent = { target, flag -> SelectLinkedAction(state, allowedIDs, spanish)(target, flag) },
                mapNumber = link.numbers[event.id],
                mapSelected = selected,
            )
            // Shown only when MapLocationID.from yields null for this event.
            if (MapLocationID.from(event) == null) {
                Text(
                    MapText.noLocation(spanish),
                    color = palette.muted, style = FgType.caption12,
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
            }
        }
    }
}
