package com.ixlevo

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate

// Builds the lazy content of the map list sheet: a head item, a selection notice item,
// the linked event rows and the near-me section.
internal fun LazyListScope.mapListSheetContent(
    linked: List<Event>,
    nearMeHandle: NearMeHandle?,
    dark: Boolean,
    listedCoordinates: List<Pair<String, Event?>>,
    sheetOpen: Boolean,
    cluster: MapCluster?,
    palette: FgPalette,
    onCloseCluster: () -> Unit,
    locationType: String,
    locationToken: String,
    linkState: EventMapLinkState,
    linkedResolvable: Set<String>,
    screen: MapScreenState,
    plans: Map<String, LinkRowPlan?>,
    servedRegistry: Set<String>,
    fetchedAt: Instant,
    now: LocalDate,
    knownCategories: Set<String>,
    onOpen: (String, String) -> Unit,
) {
    item(key = "head") {
        mapListHeadItem(cluster, dark, palette, onCloseCluster, locationType, locationToken)
    }

    // This item is emitted even when no notice shows, so the rows below keep their indexes.
    item(key = "selection-notice", contentType = "notice") {
        val notice = when {
            // The mismatch notice wins only while something is selected; otherwise the screen's
            // own notice is used.
            linkState.selectedIDs.isNotEmpty() && linkState.reveal(linkedResolvable).filterMismatch ->
                EventMapLinkRows.mismatch(dark)
            // A mismatch text held on the screen state, in either theme, is dropped here, so it
            // shows only while the live check above still reports a mismatch.
            screen.selectionNotice != null
                && screen.selectionNotice != EventMapLinkRows.mismatch(false)
                && screen.selectionNotice != EventMapLinkRows.mismatch(true) -> screen.selectionNotice
            else -> null
        }
        if (notice != null) {
            MapAnnouncer(notice)
            Text(notice, Modifier.padding(horizontal = 20.dp), color = palette.accent, style = FgType.body13)
        }
    }

    // The "linked|" prefix keeps these keys apart from the fixed item keys; two events sharing an
    // id would make Compose throw on a duplicate key.
    items(
        linked,
        key = { "linked|${it.id}" },
    ) { event ->
        mapListLinkedItem(
            linkedRef = event,
            linkState = linkState,
            palette = palette,
            allPlans = plans,
            linkedResolvable = servedRegistry,
            sheetOpen = sheetOpen,
            dark = dark,
            resolvedAt = fetchedAt,
            now = now,
            knownCategories = knownCategories,
            state = screen,
            selectedIDs = linkedResolvable,
            onOpen = onOpen,
        )
    }

    // With no handle, the near-me section is left out entirely.
    nearMeHandle?.let { handle ->
        nearMeNotices(handle, dark)
        val rows = handle.rows(listedCoordinates) { it.second }
        nearMeListEnd(
            handle,
            rows,
            dark,
            if (sheetOpen) NearMeText.emptyUpcoming(dark) else NearMeText.emptyDay(dark),
        )
    }
}
