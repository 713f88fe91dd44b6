/*
 * Builds the page that lets a user see and restore what their mute rules hide. It shows the hidden
 * events with an Upcoming/All switch, then sections for muted organizers and muted venues, all in
 * one lazy list, with a notice bar floating over the bottom. MuteRecoveryScreen reads
 * `follow.mutes` and the feed, and recomputes the hidden entries whenever the feed, the time, the
 * mute revision or the switch changes. MuteNoticeBar shows the rules' pending notice and announces
 * it for accessibility. It expires the notice at its deadline and sends undo and dismiss back to
 * the same rules object.
 */
package com.ixlevo

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Uptime in milliseconds. This clock only moves forward and does not count deep sleep. The notice
 * deadline and undo calls in this file measure time with it, so `noticeExpiresAt` is treated as a
 * value on this same clock.
 */
fun muteNowMs(): Long = SystemClock.uptimeMillis()

/**
 * When `onBack` is null, `backLabel` is null as well, so the back action and its label are always
 * present or absent together. `now` is handed to `hiddenEntries` to decide which entries are still
 * upcoming.
 */
@Composable
fun MuteRecoveryScreen(
    follow: YouFollow,
    feed: ManagedFeed,
    spanish: Boolean,
    now: Instant,
    onClose: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    val p = FgTheme.palette
    val mutes = follow.mutes
    // Read here so it can key the `remember` below. A mute change bumps the revision, and that
    // rebuilds the hidden list even if `feed` and `now` stay the same.
    val revision = mutes.revision
    // All = every hidden entry; Upcoming = only the entries still upcoming.
    var showAll by rememberSaveable { mutableStateOf(false) }
    // The switch lives in `rememberSaveable`, so it survives configuration changes. The filtered
    // list uses plain `remember` and is rebuilt from the rules instead of being saved.
    val hidden =
        remember(feed, now, revision, showAll) {
            mutes.hiddenEntries(feed, now).filter { showAll || it.upcoming }
        }
    // Caps every row at 650dp but lets it fill narrower screens, so all rows line up on wide
    // displays.
    val cell = Modifier.widthIn(max = 650.dp).fillMaxWidth()
    NavSheet(
        title = MuteText.pageTitle(spanish),
        paneTitle = MuteText.pageTitle(spanish),
        doneLabel = FollowText.done(spanish),
        onDone = onClose,
        doneTag = "hidden-muted-done",
        onBack = onBack,
        backLabel = onBack?.let { SettingsSheetText.back(spanish) },
    ) {
        // The notice bar floats over the list instead of taking a row of
        // its own.
        Box(modifier = Modifier.fillMaxSize()) {
            // The 96dp bottom padding lets the last rows scroll clear of the notice bar overlaid
            // at the bottom.
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("hidden-muted-page"),
                contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each item has a fixed string key. Keys must be unique across the whole list, so
                // the fixed rows use literal names and the repeated rows use prefixes.
                item(key = "intro") {
                    Text(
                        MuteText.intro(spanish),
                        modifier = cell,
                        color = p.ink,
                        style = FgType.body17,
                    )
                }
                // The locked note is only added while the rules report `locked`.
                if (mutes.locked) {
                    item(key = "locked") {
                        Text(
                            MuteText.locked(spanish),
                            modifier = cell,
                            color = p.secondaryInk,
                            style = FgType.body15,
                        )
                    }
                }
                item(key = "hidden-title") {
                    Text(
                        MuteText.hiddenEvents(spanish),
                        modifier = Modifier.then(cell).semantics { heading() },
                        color = p.ink,
                        style = FgType.dayTitle,
                    )
                }
                item(key = "range") {
                    // Index 0 is Upcoming and index 1 is All, matching the order of `options`.
                    // Selecting index 1 sets `showAll`, and any other index clears it.
                    FgSegmented(
                        options = listOf(MuteText.upcoming(spanish), MuteText.all(spanish)),
                        selected = if (showAll) 1 else 0,
                        onSelect = { showAll = it == 1 },
                        modifier = Modifier.then(cell).testTag("hidden-range"),
                    )
                }
                // The empty text depends on the switch. For example, with no upcoming hidden
                // entries but some past ones, Upcoming shows this note while All shows the past
                // entries.
                if (hidden.isEmpty()) {
                    item(key = "none") {
                        Text(
                            MuteText.noHidden(all = showAll, spanish),
                            modifier = cell,
                            color = p.muted,
                            style = FgType.body15,
                        )
                    }
                }
                // Keys come from each entry's rule id, so two entries sharing a rule id would give
                // duplicate keys, which a lazy list rejects.
                items(
                    count = hidden.size,
                    key = { "hide-" + hidden[it].rule.id },
                ) { index ->
                    MuteRecoveryItemContent(hidden, cell, spanish, p, mutes, feed, now)(this, index)
                }
                // Both sections go through `muteList`, and `isOrganizer` keeps their heading and
                // empty-note keys apart.
                muteList(MuteText.mutedOrganizers(spanish), mutes.organizers, isOrganizer = true, mutes, spanish, cell)
                muteList(MuteText.mutedVenues(spanish), mutes.venues, isOrganizer = false, mutes, spanish, cell)
            }
            // Placed after the list inside the Box, so it is drawn above the list at the bottom
            // edge.
            MuteNoticeBar(mutes, spanish, modifier = Modifier.align(Alignment.BottomCenter))
        }
    }
}

/** Shared muted organizer / venue section: a heading, an empty note, and one
 *  panel per muted target. */
private fun LazyListScope.muteList(
    title: String,
    muted: List<MuteMuted>,
    isOrganizer: Boolean,
    mutes: MuteRules,
    spanish: Boolean,
    cell: Modifier,
) {
    // Produces `title-true` for organizers and `title-false` for venues, so the two sections never
    // share a key.
    item(key = "title-$isOrganizer") {
        Text(
            title,
            modifier = Modifier.then(cell).padding(top = 8.dp).semantics { heading() },
            color = FgTheme.palette.ink,
            style = FgType.dayTitle,
        )
    }
    // An empty section still shows its heading, followed by the "none" note.
    if (muted.isEmpty()) {
        item(key = "none-$isOrganizer") {
            Text(
                MuteText.none(spanish),
                modifier = cell,
                color = FgTheme.palette.muted,
                style = FgType.body15,
            )
        }
    }
    // Each muted target becomes one Panel. The row content comes from `MuteListItemContent` for
    // that target.
    items(
        count = muted.size,
        key = { "mute-" + muted[it].id },
    ) { index ->
        Panel(cell) { MuteListItemContent(muted[index], spanish, isOrganizer, mutes)() }
    }
}

/** A rounded panel with the palette's panel fill and 12dp corners. */
@Composable
internal fun Panel(modifier: Modifier, content: @Composable () -> Unit) =
    Column(
        modifier =
            modifier
                .clip(RoundedCornerShape(12.dp))
                .background(FgTheme.palette.panel)
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }

/**
 * A full-width accent button that is at least 44dp tall. It dims while pressed, and `tag` gives it
 * a test handle.
 */
@Composable
fun RecoveryButton(
    label: String,
    tag: String,
    action: () -> Unit,
) {
    val p = FgTheme.palette
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(p.accent)
                .fgPressable(onClick = action, press = FgPress.Dim)
                .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = p.onAccent, style = FgType.label15Bold)
    }
}

/** The exclusion notice bar: the notice text, an undo action when one is
 *  pending, and a dismiss button. The notice expires at its deadline. */
@Composable
fun MuteNoticeBar(
    mutes: MuteRules,
    spanish: Boolean,
    modifier: Modifier = Modifier,
) {
    // Read before the early return so it keys the effect below. Each new revision cancels the
    // pending wait and starts a new announce-and-expire cycle.
    val revision = mutes.revision
    // With no notice pending, the bar composes nothing.
    val notice = mutes.notice ?: return
    val p = FgTheme.palette
    val view = LocalView.current
    // Announce the notice, then expire it once its deadline passes.
    LaunchedEffect(revision) {
        view.announceForAccessibility(notice)
        // A notice without a deadline is announced but never expired here. It stays until it is
        // dismissed or replaced.
        val expiresAt = mutes.noticeExpiresAt ?: return@LaunchedEffect
        // Waits for the time remaining until the deadline, clamped at zero. For example, with a
        // deadline of 10_000 and a current time of 7_500, it waits 2_500 ms; a deadline already
        // passed expires at once.
        delay((expiresAt - muteNowMs()).coerceAtLeast(0L))
        // The clock is read again after the wait, so `expire` receives the actual current time.
        mutes.expire(muteNowMs())
    }
    // Captured at composition. The undo button acts on this undo's id.
    val undo = mutes.undo
    val shape = FgContinuousShape(14.dp)
    // Touches on the bar don't reach the list beneath it.
    val pill =
        modifier
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .fillMaxWidth()
            .fgStroke(shape, p.rule, 1.dp, FgStroke.Centered)
            .clip(shape)
            .background(p.panel)
            .fgBlockTouchesBelow()
            .padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp)
    val dismiss = MuteText.dismiss(spanish)
    // Takes a modifier so the same Text can be weighted in the single-row layout or span the full
    // width in the stacked layout.
    val text: @Composable (Modifier) -> Unit = { m ->
        Text(
            notice,
            modifier = m.testTag("exclusion-notice"),
            color = p.ink,
            style = FgType.body13,
        )
    }
    val undoAction: @Composable () -> Unit = {
        if (undo != null) {
            val undoLabel = MuteText.undo(spanish)
            // At least 44dp in each direction as a touch target. `clearAndSetSemantics` replaces
            // the inner Text with a single button node. Its `onClick` repeats the touch action, so
            // any change to the undo call has to be made in both places.
            Box(
                modifier =
                    Modifier
                        .heightIn(min = 44.dp)
                        .widthIn(min = 44.dp)
                        .fgPressable(
                            onClick = { mutes.undo(undo.id, spanish = spanish, nowMs = muteNowMs()) },
                            press = FgPress.Dim,
                        )
                        .testTag("exclusion-undo")
                        .clearAndSetSemantics {
                            contentDescription = undoLabel
                            role = Role.Button
                            onClick { mutes.undo(undo.id, spanish = spanish, nowMs = muteNowMs()) }
                        }
                        .padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Kept to one line so the label does not wrap in the narrow action slot.
                Text(undoLabel, color = p.accent, style = FgType.label13Bold, maxLines = 1)
            }
        }
    }
    // A 44dp touch target around a 17dp icon. The dismiss label serves as the icon's description.
    val close: @Composable () -> Unit = {
        Box(
            modifier =
                Modifier
                    .size(44.dp)
                    .fgPressable(onClick = { mutes.dismissNotice() }, press = FgPress.Dim)
                    .testTag("exclusion-notice-dismiss"),
            contentAlignment = Alignment.Center,
        ) {
            FgIcon(FgIcons.close, dismiss, modifier = Modifier.size(17.dp), tint = p.muted)
        }
    }
    // When `fgAccessibilitySize()` is false, the text, undo and close share one row, and the text
    // takes the leftover width. Otherwise the text gets its own full-width line and the two
    // actions sit beneath it.
    if (!fgAccessibilitySize()) {
        Row(
            modifier = pill,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            text(Modifier.weight(1f))
            undoAction()
            close()
        }
    } else {
        Column(
            modifier = pill,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            text(Modifier.fillMaxWidth())
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                undoAction()
                // Pushes close to the end of the row, keeping undo at the start.
                Spacer(Modifier.weight(1f))
                close()
            }
        }
    }
}
