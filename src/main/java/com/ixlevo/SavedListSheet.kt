/*
 * Shows the user's saved events as a scrollable sheet, with upcoming saves grouped under day
 * headers and past saves behind a fold that can be opened or closed. Items come from the caller's
 * resolvedItems when given, otherwise from resolveSaved. They are split by phase into upcoming and
 * past, and each half is passed through nearMe.savedRows. Both halves then render through the same
 * row builder and SavedListRow. Two pieces of remembered state drive the layout: the saveable fold
 * flag, and the undo bar's measured height, which is written on every resize and read back as the
 * list's bottom padding.
 */
package com.ixlevo

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.LocalDate

import kotlinx.coroutines.delay

import com.ixlevo.fultongrid.android.SavedRowOpenAction2
import com.ixlevo.fultongrid.android.SavedRowRemoveAction2

/**
 * The browsable saved list. Upcoming saves are grouped by calendar day;
 * past saves sit behind a collapsible fold below them. The undo bar is
 * pinned to the bottom and the list's bottom padding follows its
 * measured height.
 */
@Composable
fun SavedListSheet(
    feed: ManagedFeed,
    source: DataSource,
    saved: SavedEvents,
    savedVersion: Int,
    spanish: Boolean,
    now: Instant,
    nearMe: NearMeHandle,
    onOpen: (id: String, detail: String) -> Unit,
    onRemove: (ids: List<String>) -> Unit,
    onToggle: (String) -> Unit,
    onClose: () -> Unit,
    follow: YouFollow? = null,
    resolvedItems: List<ResolvedSavedItem>? = null,
) {
    val palette = FgTheme.palette
    val reduce = fgReduceMotion()
    // Today's date comes from the same now instant, so day headers and resolution agree on one
    // clock.
    val today = fresnoToday(now)
    // Re-derived when the feed, the saved set or the mute rules change.
    val savedRevision = saved.revision
    val muteRevision = follow?.mutes?.revision
    // A non-null resolvedItems skips this block entirely, so none of these keys matter then.
    // Because now is a key, passing a new Instant re-runs resolution even when nothing else
    // changed. With no follow or no mutes, both predicates answer false and nothing is filtered.
    val resolved = resolvedItems ?: remember(feed, savedVersion, savedRevision, muteRevision, now) {
        resolveSaved(
            feed,
            saved,
            now,
            isMuted = { follow?.mutes?.isExcludedByMute(it) ?: false },
            isHidden = { id, venue ->
                follow?.mutes?.isExcluded(id, venue, feed, now) ?: false
            },
        )
    }
    // The two filters are complements on phase, so each resolved item goes to exactly one section
    // before savedRows reshapes it.
    val rows = nearMe.savedRows(resolved.filter { it.phase != SavedPhase.past })
    val pastRows = nearMe.savedRows(resolved.filter { it.phase == SavedPhase.past })
    // Group the upcoming rows by calendar day, keeping their order.
    val groups = LinkedHashMap<String?, MutableList<ResolvedSavedItem>>()
    // getOrPut creates a list the first time a day appears, and the LinkedHashMap keeps first-seen
    // order. For example, days A, B, A give A:[1,3] then B:[2]. A null day is a valid key, and its
    // rows render with no header.
    rows.rows.forEach { groups.getOrPut(it.day, ::mutableListOf).add(it) }
    // Past saves are collapsed by default.
    val pastExpanded = rememberSaveable { mutableStateOf(false) }

    // The first upcoming row is outlined on open, then fades out after 1600ms.
    val breathePin = remember { rows.rows.firstOrNull()?.entry?.id }
    val breathe = remember { Animatable(if (breathePin != null) 1f else 0f) }
    // Runs once while the sheet stays composed. Without a pin it exits at once and the animatable
    // is already 0.
    LaunchedEffect(Unit) {
        if (breathePin == null) return@LaunchedEffect
        delay(1600)
        if (!reduce) breathe.animateTo(0f, tween(300, easing = EaseOut))
        else breathe.snapTo(0f)
    }

    val density = LocalDensity.current
    var undoHeight by remember { mutableStateOf(0.dp) }
    // The undo height only counts while a token exists. A 56dp bar with a token gives 76dp of
    // bottom padding; without a token it stays 20dp, so no stale gap is left.
    val bottomPad = 20.dp + if (SavedUndo.token != null) undoHeight else 0.dp
    // Caps rows at 610dp; the column's CenterHorizontally alignment centres them on wide screens.
    val rowModifier = Modifier
        .widthIn(max = 610.dp)
        .fillMaxWidth()
    val title = SavedListText.title(spanish)
    val done = SettingsText.done(spanish)

    // Row model for both sections; removal is offered only while the list isn't locked.
    fun row(item: ResolvedSavedItem, inMonth: Boolean): SavedRowModel =
        savedListSheetRow(spanish, now, saved, nearMe, item, inMonth)

    // The sheet's done action and the onClose callback are the same exit path.
    NavSheet(
        paneTitle = title,
        title = null,
        doneLabel = done,
        onDone = onClose,
        doneTag = "saved-list-done",
    ) {
        // The Box lets the undo bar overlay the list instead of taking layout space from it.
        Box(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("saved-list-scroll"),
                contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = bottomPad),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
        // Fixed string keys keep the title and subtitle items stable across recompositions.
        item(key = "title") {
            Text(
                text = title,
                modifier = rowModifier.semantics { heading() },
                color = palette.ink,
                style = FgType.sheetTitle,
            )
        }
        item(key = "line") {
            Text(
                text = SavedListText.line(spanish),
                modifier = rowModifier,
                color = palette.secondaryInk,
                style = FgType.body13,
            )
        }
        // This checks all resolved items, past included, so a list holding only past saves shows
        // the fold and no empty message.
        if (resolved.isEmpty()) {
            item(key = "empty") {
                Text(
                    text = SavedListText.noUpcoming(spanish),
                    modifier = rowModifier.padding(top = 8.dp),
                    color = palette.secondaryInk,
                    style = FgType.body15,
                )
            }
        }
        groups.forEach { (day, dayItems) ->
            // Day header, labelled relative to today's Fresno date.
            if (day != null) {
                // The day string goes to LocalDate.parse, which accepts only ISO yyyy-MM-dd text
                // and throws DateTimeParseException otherwise. Keys stay unique because each map
                // key occurs once.
                item(key = "day-$day") {
                    val parsed = LocalDate.parse(day)
                    Text(
                        text = SavedDates.browsingDayLabel(parsed, today, spanish),
                        modifier = rowModifier
                            .padding(top = 8.dp)
                            .semantics { heading() },
                        color = palette.secondaryInk,
                        style = FgType.label13Bold,
                    )
                }
            }
            // The "row-" and "past-" prefixes keep the two sections' keys apart. LazyColumn throws
            // on duplicate keys, so an entry id repeated within one section would fail.
            items(dayItems, key = { "row-${it.entry.id}" }) { item ->
                val model = row(item, rows.isFarther(item))
                SavedListRow(
                    model,
                    spanish,
                    highlight = if (item.entry.id == breathePin) breathe.value else 0f,
                    onOpen = SavedRowOpenAction2(model, onOpen),
                    onRemove = SavedRowRemoveAction2(model, onRemove, saved),
                    modifier = rowModifier.nearMeDimmed(model.farther),
                )
            }
        }
        // Past saves: a fold row, then the rows themselves when it is open.
        if (pastRows.rows.isNotEmpty()) {
            // The fold exists only when past rows exist. Its open flag is rememberSaveable, so it
            // survives configuration changes.
            item(key = "past-fold") {
                PastFold(
                    n = pastRows.rows.size,
                    open = pastExpanded.value,
                    spanish = spanish,
                    reduce = reduce,
                    modifier = rowModifier,
                    onToggle = { pastExpanded.value = !pastExpanded.value },
                )
            }
            // When collapsed, past rows are not emitted as items at all, rather than being hidden.
            if (pastExpanded.value) {
                items(pastRows.rows, key = { "past-${it.entry.id}" }) { item ->
                    val model = row(item, pastRows.isFarther(item))
                    SavedListRow(
                        model,
                        spanish,
                        highlight = 0f,
                        onOpen = SavedRowOpenAction2(model, onOpen),
                        onRemove = SavedRowRemoveAction2(model, onRemove, saved),
                        modifier = rowModifier.nearMeDimmed(model.farther),
                    )
                }
            }
        }
        // Only the upcoming rows are handed to the trailing near-me items, along with the
        // saved-list empty text.
        nearMeListEnd(nearMe, rows, spanish, NearMeText.emptySaved(spanish))
            }
            // Undo bar pinned to the bottom; its measured height feeds the list's bottom padding.
            SavedUndoBar(
                saved = saved,
                savedVersion = savedVersion,
                spanish = spanish,
                onToggle = onToggle,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { size ->
                        undoHeight = with(density) { size.height.toDp() }
                    },
                onChanged = { onRemove(emptyList()) },
            )
        }
    }
}

/** Row model for one saved-list row; removal is offered only while the list isn't locked. */
internal fun savedListSheetRow(
    spanish: Boolean,
    now: Instant,
    saved: SavedEvents,
    handle: NearMeHandle?,
    item: ResolvedSavedItem,
    far: Boolean,
): SavedRowModel =
    savedRow(item, far, item.event?.let { handle?.note(it, far, spanish) }, spanish, now)
        .copy(removable = !saved.locked)

/**
 * The "N past saves" disclosure row: the whole row toggles the fold, the
 * chevron rotates 90° when open (snapping under reduced motion), and the
 * row carries the expanded/collapsed state description.
 */
@Composable
private fun PastFold(
    n: Int,
    open: Boolean,
    spanish: Boolean,
    reduce: Boolean,
    modifier: Modifier,
    onToggle: () -> Unit,
) {
    // The chevron's angle eases between 0 and 90 degrees over 200ms, or jumps there at once when
    // reduce is set.
    val palette = FgTheme.palette
    val turn by animateFloatAsState(
        targetValue = if (open) 90f else 0f,
        animationSpec = if (reduce) snap() else tween(200, easing = EaseOut),
        label = "past fold",
    )
    // Spoken state flips with open, so screen readers hear the fold's current state alongside the
    // count text.
    val stateDesc = if (open) SavedListText.expanded(spanish) else SavedListText.collapsed(spanish)
    // The pressable modifier covers the whole row, with a minimum 44dp height, so the label and
    // the chevron share one touch target.
    Row(
        modifier = modifier
            .padding(top = 8.dp)
            .heightIn(min = 44.dp)
            .fgPressable(
                onClick = onToggle,
                press = FgPress.Dim,
            )
            .semantics { stateDescription = stateDesc }
            .testTag("saved-past-fold"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The past count n drives the label text through SavedListText.past.
        Text(
            text = SavedListText.past(n, spanish),
            color = palette.accent,
            style = FgType.label15Bold,
        )
        // The chevron is decorative, with a null description, because the row's text and state
        // description already say what it does.
        FgIcon(
            id = FgIcons.chevronRight,
            contentDescription = null,
            modifier = Modifier.rotate(turn),
            tint = palette.accent,
        )
    }
}
