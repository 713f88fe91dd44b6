package com.ixlevo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import java.time.Instant

/**
 * The You tab root: the title block and a **Saved** preview (up to three
 * rows) with a *See all* link into the full saved list, followed by the
 * near-me rows and, when given, the follow sections.
 */

// Number of saved rows shown in the preview.
private const val YOU_PREVIEW = 3

@Composable
fun YouScreen(
    feed: ManagedFeed,
    source: DataSource,
    saved: SavedEvents,
    savedVersion: Int,
    spanish: Boolean,
    now: Instant,
    listState: LazyListState,
    nearMe: NearMeHandle,
    onOpen: (eventId: String, occurrenceDate: String) -> Unit,
    onRemove: (keys: List<String>) -> Unit,
    onToggle: (String) -> Unit,
    onSeeAll: () -> Unit,
    follow: YouFollow? = null,
    // Already-resolved rows; null = resolve here.
    resolvedItems: List<ResolvedSavedItem>? = null,
) {
    val p = FgTheme.palette

    // Resolve the saves off the feed, dropping those the mutes exclude. The
    // derivation re-runs when the feed, the saves, the mutes or `now` change.
    val savedRevision = saved.revision
    val mutesRevision = follow?.mutes?.revision
    // Passing resolvedItems skips this derivation entirely. The keys are revision counters rather
    // than the saved or follow holders, so changes inside those holders re-run it only when a
    // revision or savedVersion moves.
    val models =
        resolvedItems
            ?: remember(
                feed,
                savedVersion,
                savedRevision,
                mutesRevision,
                now,
            ) {
                // A null follow or null mutes counts as not muted and not hidden, because both
                // checks compare with true.
                resolveSaved(
                    feed = feed,
                    saved = saved,
                    now = now,
                    isMuted = { follow?.mutes?.isExcludedByMute(it) == true },
                    isHidden = {
                        event,
                        slot,
                        ->
                        follow?.mutes?.isExcluded(event, slot, feed, now) == true
                    },
                )
            }
    // Past events never make it into the preview rows.
    val categorized = nearMe.savedRows(models.filter { it.phase != SavedPhase.past })
    // The preview is the first three rows after savedRows orders them. Each row is paired with its
    // dim flag, and rows are disabled while saved.locked is set.
    val preview =
        categorized.rows.take(YOU_PREVIEW).map { model ->
            // Rows farther than the near-me radius are dimmed and carry a distance note.
            val dim = categorized.isFarther(model)
            savedRow(
                model,
                dim,
                model.event?.let { event -> nearMe.note(event, dim, spanish) },
                spanish,
                now,
            ).copy(removable = !saved.locked) to dim
        }

    // Bottom padding tracks the measured height of the bar at the bottom.
    val density = LocalDensity.current
    var barHeight by remember { mutableStateOf(0.dp) }
    follow?.mutes?.revision
    // Padding is zero only when no undo is pending and there is no mute notice; otherwise it
    // reserves the bar's last measured height, which starts at 0.dp until the first size callback.
    val extraBottom = if (SavedUndo.token == null && follow?.mutes?.notice == null) 0.dp else barHeight

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("you-tab"),
            state = listState,
            contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = extraBottom),
        ) {
            // Title block: heading plus a one-line secondary subtitle.
            item(key = "you-title") {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        YouText.title(spanish),
                        modifier = Modifier.semantics { heading() },
                        color = p.ink,
                        style = FgType.dayTitle,
                    )
                    Text(YouText.subtitle(spanish), color = p.secondaryInk, style = FgType.body13)
                }
            }

            item(key = "you-gap") { Spacer(Modifier.height(14.dp)) }

            // Saved preview.
            item(key = "you-saved") {
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .testTag("you-saved")
                            .semantics { isTraversalGroup = true },
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    SavedHeading(spanish)
                    if (saved.entries.isEmpty()) {
                        Text(YouText.nothingSaved(spanish), color = p.secondaryInk, style = FgType.body15)
                    } else {
                        // Saves exist but none is upcoming — say so instead of
                        // showing nothing.
                        if (models.all { it.phase == SavedPhase.past }) {
                            Text(YouText.noUpcoming(spanish), color = p.secondaryInk, style = FgType.body15)
                        }
                        preview.forEach { (model, dim) ->
                            SavedListRow(
                                model,
                                spanish,
                                0f,
                                onOpen = { if (model.navigable) model.day?.let { onOpen(model.id, it) } },
                                onRemove = { removeSavedRow(model, onRemove, saved) },
                                modifier = Modifier.nearMeDimmed(dim),
                            )
                            // Per-row note when the follow preferences hide this save.
                            if (follow != null && model.navigable) {
                                SavedMuteNote(follow, feed, model.id, model.day, spanish, now)
                            }
                        }
                        // The count is every saved entry, including past and muted ones. For
                        // example, with 5 saves of which 2 are past, the preview shows up to 3
                        // rows and the link still reports 5.
                        SeeAllButton(n = saved.entries.size, spanish = spanish, onSeeAll = onSeeAll)
                    }
                }
            }

            // Near-me status rows: notices, then the end of the list.
            nearMeNotices(nearMe, spanish)
            nearMeListEnd(nearMe, categorized, spanish, NearMeText.emptySaved(spanish))

            if (follow != null) {
                followSections(follow, feed, spanish, now, onOpen)
            }

            // The closing spacer is added only when follow sections are present.
            if (follow != null) {
                item(key = "you-end") { Spacer(Modifier.height(24.dp)) }
            }
        }

        // Mute notice when no undo is pending and follow rows exist;
        // otherwise the undo bar.
        val barAlignment =
            Modifier
                .align(Alignment.BottomCenter)
                .onSizeChanged { barHeight = with(density) { it.height.toDp() } }
        // A pending undo always takes precedence over the mute notice. Both bars share
        // barAlignment, so whichever one is shown feeds barHeight.
        if (SavedUndo.token == null && follow != null) {
            MuteNoticeBar(follow.mutes, spanish, barAlignment)
        } else {
            SavedUndoBar(
                saved = saved,
                savedVersion = savedVersion,
                spanish = spanish,
                onToggle = onToggle,
                modifier = barAlignment,
            ) { onRemove(emptyList()) }
        }
    }
}

// "Saved" heading, announced with the plain saved label.
@Composable
private fun SavedHeading(spanish: Boolean) {
    val spokenSaved = YouText.saved(spanish)
    Text(
        YouText.savedHeading(spanish),
        color = FgTheme.palette.secondaryInk,
        style = FgType.sectionHeading11,
        modifier =
            Modifier.clearAndSetSemantics {
                heading()
                contentDescription = spokenSaved
            },
    )
}

/**
 * Link to the full saved list, with a trailing chevron.
 */
@Composable
private fun SeeAllButton(
    n: Int,
    spanish: Boolean,
    onSeeAll: () -> Unit,
) {
    val p = FgTheme.palette
    Row(
        modifier =
            Modifier
                .heightIn(min = 44.dp)
                .fgPressable(onClick = onSeeAll, press = FgPress.Dim)
                .testTag("you-saved-see-all"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(YouText.seeAll(n, spanish), color = p.accent, style = FgType.label15Bold)
        FgIcon(FgIcons.chevronRight, null, tint = p.accent)
    }
}
