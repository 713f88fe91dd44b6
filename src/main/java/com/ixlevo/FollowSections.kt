/*
 * Adds the follow sections to a lazy list and draws them: events drawn from what the user follows,
 * followed hashtags, and followed organizers and venues. The YouFollow holder supplies the follow
 * and mute stores, the access state and the navigation callbacks. Each section reads from it
 * during composition and writes back only through toggle and unfollow calls or those callbacks.
 * The follow and mute revision counters tie the displayed data to changes in those stores.
 * Accessible labels are set per row or chip with clearAndSetSemantics, so screen readers hear one
 * combined phrase instead of each child text.
 */
package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate

// The follow sections of the saved screen: followed events, hashtags and organizers.

/**
 * Adds the follow sections (Followed ▸ Hashtags ▸ Organizers) to the list, each after a gap;
 * Organizers only when follow access is wired.
 */
fun LazyListScope.followSections(
    follow: YouFollow,
    feed: ManagedFeed,
    spanish: Boolean,
    now: Instant,
    onOpen: (eventId: String, day: String) -> Unit,
) {
    // Each item key is a fixed string, and keys in one LazyListScope must be unique. Calling this
    // twice on the same list would therefore clash.
    item("you-follow-gap") { Spacer(Modifier.height(FgSpace.sectionGapFocusedGroup)) }
    item("you-follow-feed") { FollowedFeed(follow, feed, spanish, now, onOpen) }
    item("you-hashtags-gap") { Spacer(Modifier.height(FgSpace.itemGapCramped)) }
    item("you-hashtags") { HashtagSection(follow, spanish) }
    // When follow access is not wired, both the Organizers gap and its section are left out, so
    // the list ends after the hashtags.
    if (follow.access.wired) {
        item("you-organizers-gap") { Spacer(Modifier.height(FgSpace.itemGapFeatured)) }
        item("you-organizers") { OrganizerSection(follow, spanish) }
    }
}

// MARK: - Followed from your follows

@Composable
private fun FollowedFeed(
    follow: YouFollow,
    feed: ManagedFeed,
    spanish: Boolean,
    now: Instant,
    onOpen: (eventId: String, day: String) -> Unit,
) {
    // The items come from followedUpcoming, which is given the feed, the mutes, the follow state,
    // the language and the current instant. The remember block reruns whenever any of its keys
    // changes. Because now is one of the keys, passing a new instant recomputes the list even when
    // nothing else has changed.
    val p = FgTheme.palette
    // The revision counters key the derivation so it recomputes when follows or mutes change.
    val version = follow.follows.revision to follow.mutes.revision
    val items = remember(version, feed, now, follow.access, spanish) {
        follow.follows.followedUpcoming(feed, follow.mutes, follow.access.followState, spanish, now)
    }

    // The Column is a traversal group, so a screen reader walks the heading, the empty text and
    // the rows together before moving on to the next section.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("you-follow-feed")
            .semantics(mergeDescendants = false) { isTraversalGroup = true },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The count note appears only when there are rows. With three items the heading is read as
        // "<heading>, 3". With none the note is null and only the heading is read.
        FollowSectionTitle(FollowText.feedHeading(spanish), if (items.isEmpty()) null else "${items.size}", spanish)
        if (items.isEmpty()) {
            // Without wired organizer follows, the empty text covers hashtags only.
            val copy = if (follow.access.wired) FollowText.feedEmpty(spanish)
                else FollowText.feedEmptyHashtagsOnly(spanish)
            Text(copy, color = p.secondaryInk, style = FgType.body15)
        }
        // The click passes the item's own day, not the event's next matching day. The event opens
        // on the day this row stands for.
        items.forEach { item ->
            FollowedRow(item, feed, follow, spanish, now, onClick = { onOpen(item.event.id, item.day) })
        }
    }
}

/** One followed row: title, date line and place/reason line, with the category disc trailing. */
@Composable
private fun FollowedRow(
    item: FollowedItem,
    feed: ManagedFeed,
    follow: YouFollow,
    spanish: Boolean,
    now: Instant,
    onClick: () -> Unit,
) {
    val p = FgTheme.palette
    // The date line always starts with the saved date line. A browsing-day label is appended only
    // when a next matching day exists and differs from item.day. If that lookup returns null,
    // nothing is appended.
    val event = item.event
    // The row's day label is appended only when it isn't the next matching day.
    val next = event.nextMatchingDay(fresnoToday(now), 366L, now)
    // item.day must parse as an ISO local date, because LocalDate.parse throws on any other
    // format. The parse only runs when the label is appended.
    val happening = SavedDates.savedDateLine(event, spanish, now, false) +
        (if (next != null && next != item.day) FollowText.nextVisible(spanish) +
            SavedDates.browsingDayLabel(LocalDate.parse(item.day), fresnoToday(now), spanish) else "")
    // The place and reason are joined with " · " in both the visible third line and the spoken
    // label, so the two stay aligned.
    val place = EventDisplayText.place(event.venue.text(spanish))
    val reason = item.reason
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(p.action)
            .fgPressable(onClick, press = FgPress.Dim)
            .testTag("you-row-${event.id}")
            .clearAndSetSemantics {
                // The spoken label uses the raw happening string. The visible line below passes it
                // through SavedDates.shownLine first, so what is shown and what is read can
                // differ.
                contentDescription = "${event.title.text(spanish)}, $happening, $place · $reason"
            }
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(event.title.text(spanish), color = p.ink, style = FgType.label15Bold)
            // The Column takes weight 1f, so the text wraps inside the remaining width and the
            // 28dp category disc keeps its size at the trailing edge.
            Text(SavedDates.shownLine(happening), color = p.accent, style = FgType.label13Bold)
            Text("$place · $reason", color = p.secondaryInk, style = FgType.body13)
        }
        CategoryDisc(event.category, 28.dp)
    }
}

// MARK: - Hashtags

@Composable
private fun HashtagSection(follow: YouFollow, spanish: Boolean) {
    val p = FgTheme.palette
    follow.follows.revision
    // Hashtags are shown in sorted order, so chip order does not depend on the order in which they
    // were followed.
    val hashtags = follow.follows.hashtags.sorted()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("you-hashtags")
            .semantics(mergeDescendants = false) { isTraversalGroup = true },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FollowSectionTitle(FollowText.hashtagsHeading(spanish), FollowText.free(spanish), spanish)
        // When there are no hashtags, the empty text is shown and the FlowRow below still
        // composes, but with no chips.
        if (hashtags.isEmpty()) {
            Text(FollowText.noHashtags(spanish), color = p.secondaryInk, style = FgType.body15)
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Every chip here is a followed hashtag, so tapping it calls toggleHashtag on a tag
            // that is currently followed. Each chip is tagged for tests with its raw tag, while
            // the label shown uses FollowHashtags.label.
            hashtags.forEach { tag ->
                val name = FollowHashtags.label(tag, spanish)
                Row(
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(50))
                        .background(p.accent)
                        .fgPressable({ follow.follows.toggleHashtag(tag) }, press = FgPress.Dim)
                        .testTag("you-hashtag-$tag")
                        .clearAndSetSemantics {
                            // The whole chip, check icon included, is read as one phrase built
                            // from the display name. The icon's null description adds nothing.
                            contentDescription = FollowText.followingHashtag(name, spanish)
                        }
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FgIcon(FgIcons.check, null, Modifier.size(14.dp), tint = p.onAccent)
                    Text(name, color = p.onAccent, style = FgType.label13Bold)
                }
            }
        }
        // Opens the hashtag browser.
        Box(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .fgPressable(follow.onBrowseHashtags, press = FgPress.Dim)
                .testTag("you-browse-hashtags"),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(FollowText.browseHashtags(spanish), color = p.accent, style = FgType.label15Bold)
        }
    }
}

// MARK: - Organizers

@Composable
private fun OrganizerSection(follow: YouFollow, spanish: Boolean) {
    val p = FgTheme.palette
    val state = follow.access.followState
    // Extras rows are shown while the state allows follow extras and also while it is RESOLVING.
    // Other states fall back to paused rows with a Remove chip.
    val showsExtras = state.allowsFollowExtras || state == FollowExtrasState.RESOLVING
    follow.follows.revision
    val slugs = follow.follows.listedOrganizers()
    val venues = follow.follows.venueNames(spanish)
    // listed is true when at least one organizer slug or one venue is followed. It decides both
    // the status text and the fallback hint.
    val listed = slugs.isNotEmpty() || venues.isNotEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("you-organizers")
            .semantics(mergeDescendants = false) { isTraversalGroup = true },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FollowSectionTitle(FollowText.organizersHeading(spanish), FollowText.extra(spanish), spanish)
        // A non-null status always wins. When it is null, the followFromEvent hint appears only if
        // nothing is listed. A non-empty list with no status shows no text above the rows.
        val status = FollowText.status(state, listed, spanish)
        if (status != null) {
            Text(
                status,
                modifier = Modifier.testTag("you-follows-status"),
                color = p.secondaryInk,
                style = FgType.body15,
            )
        } else if (!listed) {
            Text(FollowText.followFromEvent(spanish), color = p.secondaryInk, style = FgType.body15)
        }

        // Followed organizers and venues, in one list.
        slugs.forEach { slug ->
            val handle = "@$slug"
            // The current follow state is passed along with each organizer toggle. Venues are
            // removed by id only, with no state passed.
            if (showsExtras) {
                FollowingRow(handle, FollowText.followingOrganizer(slug, spanish),
                    "you-following-$slug", spanish) { follow.follows.toggleOrganizer(slug, state) }
            } else {
                PausedRow(handle, "you-paused-organizer-$slug", spanish) {
                    follow.follows.toggleOrganizer(slug, state)  // remove is always available
                }
            }
        }
        // venueNames yields id and name pairs. The id builds the test tag and unfollows the venue,
        // while the name is shown and spoken.
        venues.forEach { (id, name) ->
            if (showsExtras) {
                FollowingRow(name, FollowText.followingVenue(name, spanish),
                    "you-following-$id", spanish) { follow.follows.unfollowVenue(id) }
            } else {
                PausedRow(name, "you-paused-venue-$id", spanish) { follow.follows.unfollowVenue(id) }
            }
        }

        // While paused, a link opens the extras sheet, with its own spoken label.
        val toUnlock = follow.onOpenExtras
        // The extras link needs both conditions: the rows must be in paused form and the callback
        // must be set. When follows are active, or no callback exists, no link appears.
        if (!showsExtras && toUnlock != null) {
            val action = FollowText.seeExtrasSpoken(spanish)
            Box(
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .fgPressable(toUnlock, press = FgPress.Dim)
                    .testTag("you-follows-extras")
                    .clearAndSetSemantics { contentDescription = action },
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(FollowText.seeExtras(spanish), color = p.accent, style = FgType.label15Bold)
            }
        }
    }
}

/** A following row: a plain row with a hairline under it and the filled "Following" chip trailing. */
@Composable
private fun FollowingRow(name: String, spoken: String, tag: String, spanish: Boolean, stop: () -> Unit) {
    // The name gets weight 1f and up to three lines, so long names wrap instead of pushing the
    // "Following" chip off the row.
    val p = FgTheme.palette
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .ruleBelow(p.rule),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            name,
            modifier = Modifier.weight(1f),   // wraps up to 3 lines
            color = p.ink,
            maxLines = 3,
            style = FgType.label15Bold,
        )
        // The chip's spoken text replaces its visible "Following" word. Tapping it calls stop,
        // which removes the follow.
        Box(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(50))
                .background(p.accent)
                .fgPressable(stop, press = FgPress.Dim)
                .testTag(tag)
                .clearAndSetSemantics { contentDescription = spoken }
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) { Text(FollowText.following(spanish), color = p.onAccent, style = FgType.label13Bold) }
    }
}

/** A paused row: the name, the "Extra" tag and the paused line, with a "Remove" chip
 *  (remove is always available while paused). At accessibility sizes the chip goes below. */
@Composable
private fun PausedRow(name: String, tag: String, spanish: Boolean, remove: () -> Unit) {
    // info and removeChip are local composables, so the two layouts below reuse them. Both close
    // over p, name and spanish.
    val p = FgTheme.palette
    // info takes its modifier from the caller because weight can only be built inside a Row or
    // Column scope. The caller supplies fillMaxWidth in the stacked layout and weight(1f) in the
    // side-by-side layout.
    @Composable
    fun info(modifier: Modifier) {
        // Spoken as "<name>, <paused words>".
        val spoken = "$name, ${FollowText.pausedSpoken(spanish)}"
        // The name, the Extra tag and the paused line are merged into one spoken label. The
        // separate Remove chip keeps its own action label.
        Column(
            modifier = modifier.clearAndSetSemantics { contentDescription = spoken },
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                name,
                color = p.ink,
                maxLines = 3,
                style = FgType.label15Bold,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(
                    FollowText.extra(spanish),
                    modifier = Modifier
                        .fgStroke(RoundedCornerShape(50), p.accent, 1.dp, FgStroke.Inside)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = p.accent, style = FgType.caption11Bold,
                )
                Text(FollowText.pausedLine(spanish), color = p.secondaryInk, style = FgType.body13)
            }
        }
    }
    // The stroked remove chip, spoken with the name.
    @Composable
    fun removeChip() {
        // The spoken action includes the name, so each Remove chip is told apart by a screen
        // reader even though every chip shows the same word.
        val action = FollowText.removeFree(name, spanish)
        Box(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .fgStroke(RoundedCornerShape(50), p.accent, 1.5.dp, FgStroke.Inside)
                .clip(RoundedCornerShape(50))
                .fgPressable(remove, press = FgPress.Dim)
                .testTag(tag)
                .clearAndSetSemantics { contentDescription = action }
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) { Text(FollowText.remove(spanish), color = p.accent, style = FgType.label13Bold) }
    }
    // The same rule modifier frames both layouts, so the hairline and the 4dp vertical padding
    // look identical whether the chip sits beside the info or below it.
    val rule = Modifier
        .fillMaxWidth()
        .ruleBelow(p.rule)
        .padding(vertical = 4.dp)
    // At accessibility sizes the chip goes under the info, which then takes the full width.
    // Otherwise the info takes the leftover width beside the chip.
    if (fgAccessibilitySize()) {
        Column(modifier = rule, verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start) {
            info(Modifier.fillMaxWidth())
            removeChip()
        }
    } else {
        Row(modifier = rule, horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            info(Modifier.weight(1f))
            removeChip()
        }
    }
}

// MARK: - Shared section title

/**
 * Section title for the follow sections: the uppercased title with an optional trailing note,
 * read as one heading: `"<title>, <note>"` when a note exists, else `"<title>"`.
 */
@Composable
fun FollowSectionTitle(title: String, note: String?, spanish: Boolean, modifier: Modifier = Modifier) {
    val p = FgTheme.palette
    // With a note, the heading is read as "<title>, <note>". The visible note and title are not
    // read separately because clearAndSetSemantics replaces them.
    val spoken = if (note == null) title else "$title, $note"
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clearAndSetSemantics {
                // heading() marks the whole row as a heading for screen-reader navigation by
                // headings.
                heading()
                contentDescription = spoken
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Uppercased with the content language's locale; the spoken label keeps the original casing.
        Text(
            title.uppercase(if (spanish) java.util.Locale.forLanguageTag("es") else java.util.Locale.US),
            modifier = Modifier.weight(1f),
            color = p.secondaryInk, style = FgType.sectionHeading11,
        )
        // The note only takes up room when it is present. With a weighted title, the note sits at
        // the trailing end, aligned to the bottom baseline area.
        if (note != null) {
            Text(note, color = p.mapsGreen, style = FgType.caption11Bold)
        }
    }
}

// MARK: - Shared

/** Draws a 1dp line along the bottom edge, behind the content. */
private fun Modifier.ruleBelow(color: Color): Modifier = drawBehind {
    // drawLine centers its stroke on y, so the line is placed half a pixel above the bottom edge.
    // On a 48px-tall row, y is 47.5. A stroke wider than 1px spills the same amount above and
    // below that line.
    val y = size.height - 0.5f
    drawLine(color, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
}

/** Note for a saved event that is hidden or muted, with a link to the hidden and muted list
 *  when one is available. Shows nothing when the event is missing or available. */
@Composable
fun SavedMuteNote(follow: YouFollow, feed: ManagedFeed, id: String, day: String?, spanish: Boolean, now: Instant) {
    val p = FgTheme.palette
    follow.mutes.revision
    // The note returns with nothing drawn when the id is not found in the feed's events, and again
    // below when the status is AVAILABLE.
    val event = feed.events.firstOrNull { it.id == id } ?: return
    // day may be null and is passed to savedStatus unchanged. This function does not decide how a
    // null day affects the status.
    val status = follow.mutes.savedStatus(event, day, feed, now)
    if (status == MuteStatus.AVAILABLE) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // HIDDEN gets the hidden text. Any other non-available status gets the muted text.
        Text(
            if (status == MuteStatus.HIDDEN) FollowText.savedHidden(spanish) else FollowText.savedMuted(spanish),
            color = p.ink.copy(alpha = 0.8f),
            style = FgType.body13,
        )
        // Links to the hidden and muted list so the event can be restored.
        val recover = follow.onOpenRecovery
        // Without a recovery callback only the status text is shown, and the event cannot be
        // restored from here.
        if (recover != null) {
            Row(
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .fgPressable(recover, press = FgPress.Dim)
                    .testTag("saved-recovery-$id"),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(FollowText.hiddenAndMuted(spanish), color = p.accent, style = FgType.label14Bold)
                FgIcon(FgIcons.chevronRight, null, Modifier.size(12.dp), tint = p.accent)
            }
        }
    }
}
