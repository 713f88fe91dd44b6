/*
 * Turns saved events into row models, draws them as swipeable, pressable list rows, and shows an
 * undo bar for the latest removal. The savedRow builders combine display text and spoken text into
 * a SavedRowModel, which SavedListRow renders. Taps go to onOpen. Removal can come from a swipe,
 * the bookmark, the long-press menu or an accessibility action, and all of these reach onRemove.
 * removeSavedRow passes the entry id to onRemove and hands the row's id, title and any matching
 * undo token to SavedUndo.offer. SavedUndoBar reads SavedUndo.token, clears it when it goes stale
 * or times out, and restores the entry when undo is pressed.
 */
package com.ixlevo

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Control points (0,0) and (0.58,1) give a curve that starts at full speed and slows into its end;
 * swipeToRemove uses it for the 200 ms settle back to rest.
 */
internal val EaseOut = CubicBezierEasing(0f, 0f, 0.58f, 1f)

/**
 * Builds one saved row from the event the Saved sheet is rendering.
 */
internal fun savedRow(
    event: Event,
    day: String?,
    past: Boolean,
    farther: Boolean,
    note: NearMeNote?,
    spanish: Boolean,
    now: Instant,
    entryId: String = event.id,
    scoped: Boolean = false
): SavedRowModel {
    // The venue text in the chosen language, passed through EventDisplayText.place; it can be
    // empty, and each line below handles that case.
    val placeOnly = EventDisplayText.place(event.venue.text(spanish))
    // With a note, the place and the note's shown text are joined by " · ", so "Park" and "0.4 mi"
    // become "Park · 0.4 mi"; an empty place leaves just the note; without a note the place stands
    // alone.
    val shownVenue = note?.let { n ->
        if (placeOnly.isEmpty()) n.shown else "$placeOnly · ${n.shown}"
    } ?: placeOnly
    // Stays null without a note, which makes Words keep the visible venue as its accessible text;
    // empty parts are dropped so an empty place yields no leading comma.
    val spokenVenue = note?.let { n ->
        listOf(placeOnly, n.spoken).filter { it.isNotEmpty() }.joinToString(", ")
    }
    // Null without a note; an empty spoken distance is checked first, so a row with no listed
    // location gets that note even when farther is true.
    val distanceNote = note?.let { n ->
        when {
            n.spoken.isEmpty() -> NearMeText.locationNotListed(spanish)
            farther -> NearMeText.fartherThanAMile(spanish)
            else -> null
        }
    }
    // The date-scoped occurrence line is used only when the entry is scoped and a day is known; a
    // scoped entry without a day falls back to the general saved date line.
    val occurrence = if (scoped && day != null) {
        SavedDates.occurrenceLine(event, day, scoped = true, spanish = spanish, now = now, past = past)
    } else {
        SavedDates.savedDateLine(event, spanish, now, past)
    }
    // For scoped rows the note is the "this date only" text, with " · " and the recurrence label
    // added when that label is non-empty; unscoped rows get null.
    val scope = if (scoped) buildString {
        append(YouText.thisDateOnly(spanish))
        event.recurrence?.label?.text(spanish).orEmpty()
            .takeIf { it.isNotEmpty() }?.let { append(" · $it") }
    } else null
    // tagId adds "@day" for scoped entries that have a day, so two saved dates of the same event
    // get distinct test tags while id stays the event id.
    return SavedRowModel(
        id = event.id,
        day = day,
        title = event.title.text(spanish),
        titleWords = event.title,
        whenLine = occurrence,
        venueLine = shownVenue, venueSpoken = spokenVenue,
        value = distanceNote,
        // Carries event.category through; the UI colour stripe maps from this value.
        category = event.category,
        past = past, farther = farther, entryId = entryId,
        scopeNote = scope,
        tagId = if (scoped && day != null) "${event.id}@$day" else event.id
    )
}

/**
 * Builds a row from a resolved saved item, using the live event when there is one and the stored
 * snapshot otherwise.
 */
internal fun savedRow(
    item: ResolvedSavedItem,
    farther: Boolean,
    note: NearMeNote?,
    spanish: Boolean,
    now: Instant
): SavedRowModel {
    // The return inside let leaves the whole function, so the snapshot path below runs only when
    // item.event is null; the delegated row gains the state label.
    item.event?.let { event ->
        return savedRow(
            event, item.day, item.phase == SavedPhase.past,
            farther, note, spanish, now, item.entry.id, item.entry.dateScoped
        ).copy(stateLabel = SavedListText.state(item.state, spanish))
    }
    // Without a live event the row falls back to the saved snapshot and cannot be opened.
    val snapshot = item.entry.snapshot
    // A missing snapshot title is replaced by legacyTitle, built once for each value of the
    // spanish flag so the Bilingual pair is complete.
    val title = snapshot?.title ?: Bilingual(
        SavedListText.legacyTitle(false),
        SavedListText.legacyTitle(true)
    )
    // Snapshot rows have no distance data, so venueSpoken and value are null and farther is false;
    // statusNote is always set here, which hides the state label in Words.
    return SavedRowModel(
        id = item.entry.eventID, day = item.day, title = title.text(spanish),
        titleWords = title, whenLine = snapshot?.time?.text(spanish).orEmpty(),
        venueLine = snapshot?.venue?.text(spanish).orEmpty(),
        venueSpoken = null, value = null,
        category = Category.of(snapshot?.category ?: "uncategorized"),
        past = item.phase == SavedPhase.past, farther = false, entryId = item.entry.id,
        scopeNote = if (item.entry.dateScoped) YouText.thisDateOnly(spanish) else null,
        tagId = if (item.entry.dateScoped && item.day != null)
            "${item.entry.eventID}@${item.day}" else item.entry.eventID,
        navigable = false,
        stateLabel = SavedListText.state(item.state, spanish),
        statusNote = SavedListText.unavailableNote(spanish)
    )
}

/**
 * Removes a saved row and offers undo for it. Nothing happens while the saved store is locked.
 */
internal fun removeSavedRow(
    row: SavedRowModel,
    onRemove: (List<String>) -> Unit,
    saved: SavedEvents? = null
) {
    // Non-removable rows and a locked store both return before anything is removed or offered; a
    // null store skips the lock check.
    if (!row.removable) return
    if (saved?.locked == true) return
    // The removal runs before the undo record is read, so the token comes from saved.undo as it
    // stands after onRemove.
    onRemove(listOf(row.entryId))
    // The token is used only when the undo record belongs to this row's entry; otherwise, or
    // without a store, offer receives null.
    val undo = saved?.undo?.takeIf { it.entry.id == row.entryId }
    SavedUndo.offer(row.id, row.titleWords, undo?.token)
}

/**
 * A public saved-event record.
 * The whole row opens detail; bookmark removal is an independent control.
 */
@Composable
fun SavedListRow(
    row: SavedRowModel,
    spanish: Boolean,
    highlight: Float,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier
) {
    val c = FgTheme.palette
    val reduceMotion = fgReduceMotion()
    // Horizontal swipe offset of the row.
    val drag = remember { Animatable(0f) }
    // Set by a long press on the words block and cleared when FgMenu is dismissed.
    val menuOpen = remember { mutableStateOf(false) }
    // The category's solid colour, drawn as a 5 dp strip inside the clipped shape; the 15 dp start
    // padding keeps the text clear of it.
    val rail = row.category.fg.solid
    val rowShape = FgContinuousShape(10.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            // Only removable rows can be swiped away.
            .then(
                if (row.removable) Modifier.swipeToRemove(drag, reduceMotion, onRemove)
                else Modifier
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The remove background shows only while the row is dragged to the left.
        if (drag.value < 0f) RemoveBackground(spanish, Modifier.matchParentSize())
        // Only this Row moves with drag; the RemoveBackground underneath stays in place and is
        // uncovered as the offset grows more negative.
        Row(
            modifier = Modifier
                .offset { IntOffset(drag.value.roundToInt(), 0) }
                .fillMaxWidth()
                // A past row is dimmed rather than hidden.
                .graphicsLayer { alpha = if (row.past) 0.72f else 1f }
                // Highlight outline whose strength follows the highlight value.
                .then(
                    if (highlight > 0f) Modifier.fgStroke(
                        rowShape,
                        c.accent.copy(alpha = highlight),
                        2.5.dp,
                        com.ixlevo.FgStroke.Centered
                    ) else Modifier
                )
                .clip(rowShape)
                .background(c.action)
                // Category colour rail along the leading edge.
                .drawBehind { drawRect(rail, size = Size(5.dp.toPx(), size.height)) }
                .padding(start = 15.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Accessibility text sizes stack the bookmark below the words.
            if (!fgAccessibilitySize()) {
                // The weight lets the words take whatever width remains after the 16 dp spacer and
                // the 44 dp bookmark.
                Words(row, spanish, onOpen, onRemove, { menuOpen.value = true }, Modifier.weight(1f))
                Spacer(Modifier.width(16.dp))
                Bookmark(row, spanish, onRemove, inline = false)
            } else {
                // At accessibility sizes the bookmark sits under the words and uses its inline
                // layout.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Words(row, spanish, onOpen, onRemove, { menuOpen.value = true }, Modifier.fillMaxWidth())
                    Bookmark(row, spanish, onRemove, inline = true)
                }
            }
        }
        // Details appears only for navigable rows and removal only for removable rows, so snapshot
        // rows never offer Details.
        FgMenu(menuOpen.value, { menuOpen.value = false }) {
            if (row.navigable) {
                item(YouText.details(spanish), FgIcons.info) { onOpen() }
            }
            if (row.removable) {
                item(YouText.removeFromSaved(spanish), FgIcons.bookmarkSlash) { onRemove() }
            }
        }
    }
}

/** The pressable words block: title, date, venue and notes, merged into one accessible node. */
@Composable
private fun Words(
    row: SavedRowModel,
    spanish: Boolean,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
    onMenu: () -> Unit,
    modifier: Modifier
) {
    val c = FgTheme.palette
    // Pressed dims only the words block, not the bookmark.
    val pressSource = remember { MutableInteractionSource() }
    // The same source is handed to fgPressable, and FgPress.None turns off its own feedback, so
    // this alpha is the only press cue.
    val rowPressed by pressSource.collectIsPressedAsState()
    val action = YouText.removeFromSaved(spanish)
    Column(
        modifier = modifier
            .heightIn(min = 44.dp)
            .alpha(if (rowPressed) 0.6f else 1f)
            .fgPressable(
                onClick = onOpen,
                enabled = row.navigable,
                press = FgPress.None,
                onLongClick = onMenu,
                source = pressSource
            )
            .semantics(mergeDescendants = true) {
                // The custom action is present only for removable rows and returns true to report
                // that it was handled.
                customActions = if (row.removable) listOf(
                    CustomAccessibilityAction(action) {
                        onRemove(); true
                    }
                ) else emptyList()
                // Joins the non-null state label and distance note with ". ", so "A" and "B"
                // become "A. B"; when both are null the result is an empty string.
                stateDescription = listOfNotNull(row.stateLabel, row.value).joinToString(". ")
            }
            .testTag(FgTags.savedRow(row.tagId)),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            row.title,
            color = c.ink,
            style = FgType.label15Bold
        )
        // Visible text uses SavedDates.shownLine, while the semantics carry the unshortened
        // whenLine.
        if (row.whenLine.isNotEmpty()) {
            // Shown in its display form, read out in the full form.
            Text(
                SavedDates.shownLine(row.whenLine),
                modifier = Modifier.clearAndSetSemantics { text = AnnotatedString(row.whenLine) },
                color = c.accent,
                style = FgType.label13Bold
            )
        }
        // Skipped entirely when empty, so snapshot rows without a venue leave no blank line.
        if (row.venueLine.isNotEmpty()) {
            // The spoken venue, when present, replaces the shown one for accessibility.
            Text(
                row.venueLine,
                modifier = row.venueSpoken?.let { Modifier.clearAndSetSemantics { text = AnnotatedString(it) } } ?: Modifier,
                color = c.secondaryInk,
                style = FgType.body13
            )
        }
        // The state label shows only when there is no status note.
        row.stateLabel?.takeIf { row.statusNote == null }?.let {
            // statusNote is set only on snapshot rows, so live rows always show their state label
            // here.
            Text(it, color = c.secondaryInk, style = FgType.body13)
        }
        row.statusNote?.let {
            Text(it, color = c.ink.copy(alpha = 0.8f), style = FgType.body13)
        }
        // Scope notes come from savedRow and are null for entries that are not date-scoped.
        row.scopeNote?.let {
            Text(it, color = c.ink.copy(alpha = 0.8f), style = FgType.body13)
        }
    }
}

/**
 * The trailing bookmark. It removes the row from Saved and does not open event detail.
 */
@Composable
private fun Bookmark(row: SavedRowModel, spanish: Boolean, onRemove: () -> Unit, inline: Boolean) {
    val c = FgTheme.palette
    // The spoken label includes the row title, so each bookmark in the list is announced
    // distinctly.
    val action = YouText.removeTitle(row.title, spanish)
    // Both layouts share this modifier. A non-removable row is drawn at half opacity, ignores taps
    // and is marked disabled, and clearAndSetSemantics turns the icon and caption into one button
    // node.
    val tapModifier = Modifier
        .alpha(if (row.removable) 1f else 0.5f)
        .fgPressable(onClick = onRemove, enabled = row.removable, press = FgPress.Dim)
        .testTag(FgTags.savedRemove(row.tagId))
        .clearAndSetSemantics {
            contentDescription = action
            role = Role.Button
            if (!row.removable) disabled()
        }
    // The icon is drawn at 22.8 dp inside a 24 dp box and has no description of its own; the
    // button semantics above carry the label.
    val icon = @Composable { Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) { FgIcon(FgIcons.bookmarkFill, null, Modifier.size(22.8.dp), c.accent) } }
    val caption = @Composable { Text(YouText.savedCaption(spanish), color = c.accent, maxLines = 1, style = FgType.caption10Bold) }
    // The non-inline layout stacks the icon over the caption inside a fixed 44 dp square.
    if (!inline) {
        // 44dp square touch target.
        Column(
            modifier = Modifier.size(44.dp).then(tapModifier),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            icon(); Spacer(Modifier.height(1.dp)); caption()
        }
    } else {
        // Accessibility text sizes lay the icon and caption out side by side.
        Row(
            modifier = Modifier.heightIn(min = 44.dp).widthIn(min = 44.dp).then(tapModifier),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The inline layout only sets minimum sizes, so it can grow with larger caption text.
            icon(); caption()
        }
    }
}

/** The slashed bookmark and remove label revealed behind a row being swiped away. */
@Composable
private fun RemoveBackground(spanish: Boolean, modifier: Modifier) {
    val c = FgTheme.palette
    // Uses the same 10 dp shape as the row. Its semantics are cleared because the remove action is
    // already exposed by the bookmark and the words block.
    Box(
        modifier = modifier
            .clip(FgContinuousShape(10.dp))
            .background(c.accent)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.CenterEnd
    ) {
        // Aligned to the end edge, which a leftward drag uncovers first.
        Row(
            modifier = Modifier.padding(end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FgIcon(FgIcons.bookmarkSlash, null, Modifier.size(17.dp), c.onAccent)
            Text(YouText.swipeRemove(spanish), color = c.onAccent, style = FgType.label14Bold)
        }
    }
}

/**
 * Leftward swipe removes the row. The same action stays available through the bookmark
 * and the row's accessibility action. Reduced motion snaps instead of animating.
 */
private fun Modifier.swipeToRemove(
    drag: Animatable<Float, AnimationVector1D>,
    reduce: Boolean,
    onRemove: () -> Unit
): Modifier = composed {
    // composed is needed so the scope and the updated callback can be remembered per element.
    val scope = rememberCoroutineScope()
    // The gesture block is keyed only on reduce, so it reads the latest onRemove through this
    // state instead of restarting when the lambda changes.
    val currentOnRemove by rememberUpdatedState(onRemove)
    // The pointer handler restarts when reduced motion changes, and any gesture in progress is
    // dropped.
    pointerInput(reduce) {
        // The row width in pixels, read when the handler starts; it sets both the clamp range and
        // the removal threshold.
        val limit = size.width.toFloat()
        detectHorizontalDragGestures(
            onDragEnd = {
                scope.launch {
                    // Released past half the row width, the row is removed; it always settles back.
                    if (drag.value < -limit / 2) {
                        // With a 1000 px row, a release at -520 passes -500 and removes the row; a
                        // release at -480 only settles back.
                        currentOnRemove()
                    }
                    // The offset returns to zero even after removal, snapping under reduced motion
                    // and otherwise easing over 200 ms.
                    if (reduce) drag.snapTo(0f)
                    else drag.animateTo(0f, tween(durationMillis = 200, easing = EaseOut))
                }
            },
            onDragCancel = { scope.launch { drag.snapTo(0f) } }
        ) { change, amount ->
            change.consume()
            // Each drag delta is added and clamped to the range from -width to 0, so the row
            // cannot move right of its rest position or past its full width.
            scope.launch { drag.snapTo((drag.value + amount).coerceIn(-limit, 0f)) }
        }
    }
}

/**
 * Undo notice for the most recently removed saved event. It clears itself when its time
 * runs out or when the undo is no longer possible.
 */
@Composable
fun SavedUndoBar(
    saved: SavedEvents,
    savedVersion: Int,
    spanish: Boolean,
    onToggle: (String) -> Unit,
    modifier: Modifier = Modifier,
    onChanged: () -> Unit = {}
) {
    // With no pending token the bar emits nothing.
    val token = SavedUndo.token ?: return
    val c = FgTheme.palette
    val view = LocalView.current
    val revision = saved.revision
    val entryToken = token.entryToken
    // Re-checks staleness whenever the token, savedVersion or the store revision changes. With an
    // entry token the undo is stale once the store says it is unavailable at its own clock;
    // without one it is stale once the event is already saved again.
    LaunchedEffect(token, savedVersion, revision) {
        val stale = if (entryToken != null) {
            !saved.undoAvailable(saved.clock())
        } else {
            saved.contains(token.id)
        }
        if (stale) SavedUndo.clear(token)
    }
    // Keyed only on the token, so a new removal cancels this timer and starts a fresh one. A
    // deadline that has already passed gives a zero delay and clears at once.
    LaunchedEffect(token) {
        delay((token.until - SystemClock.uptimeMillis()).coerceAtLeast(0))
        SavedUndo.clear(token)
    }
    // With an entry token the store restores the entry and may refuse. Without one, the event is
    // toggled back only if it is not already saved.
    fun undo() {
        var restored = true
        if (entryToken != null) {
            // onChanged runs only when the removal was actually undone.
            restored = saved.undoRemoval(entryToken, saved.clock())
            if (restored) onChanged()
        } else if (!saved.contains(token.id)) {
            onToggle(token.id)
        }
        // The token is cleared whether or not the restore succeeded, but the announcement plays
        // only when restored is true.
        SavedUndo.clear(token)
        if (restored) view.announceForAccessibility(YouText.savedAgain(spanish))
    }
    val shape = FgContinuousShape(14.dp)
    // The outer padding spaces the bar from its surroundings, and the stroke, clip and background
    // follow one shape. fgBlockTouchesBelow comes before the inner padding.
    val body = modifier
        .padding(horizontal = 12.dp, vertical = 8.dp)
        .fillMaxWidth()
        .fgStroke(shape, c.rule, 1.dp, com.ixlevo.FgStroke.Centered)
        .clip(shape)
        .background(c.panel)
        .fgBlockTouchesBelow()
        .padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp)
    // The polite live region lets screen readers announce the removal notice when it appears,
    // without interrupting speech.
    val notice = @Composable { m: Modifier ->
        Text(
            YouText.removed(token.title.text(spanish), spanish),
            modifier = m
                .semantics { liveRegion = LiveRegionMode.Polite }
                .testTag("saved-undo-notice"),
            color = c.ink,
            style = FgType.body13
        )
    }
    val undoControl = @Composable {
        Box(
            modifier = Modifier.heightIn(min = 44.dp).widthIn(min = 44.dp)
                .fgPressable(onClick = { undo() }, press = FgPress.Dim).testTag("saved-undo").padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center
        ) { Text(YouText.undo(spanish), color = c.accent, maxLines = 1, style = FgType.label13Bold) }
    }
    // Dismissing clears the token without restoring anything.
    val dismissControl = @Composable {
        Box(
            modifier = Modifier.size(44.dp).fgPressable(onClick = { SavedUndo.clear(token) }, press = FgPress.Dim)
                .testTag("saved-undo-dismiss"),
            contentAlignment = Alignment.Center
        ) { FgIcon(FgIcons.close, YouText.dismiss(spanish), Modifier.size(17.dp), c.muted) }
    }
    // The normal layout puts the notice, undo and dismiss controls in one row; accessibility sizes
    // put the notice above a row with undo at the start and dismiss at the end.
    if (!fgAccessibilitySize()) {
        Row(
            modifier = body,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            notice(Modifier.weight(1f))
            undoControl()
            dismissControl()
        }
    } else {
        Column(
            modifier = body,
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            notice(Modifier.fillMaxWidth())
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                undoControl()
                Spacer(Modifier.weight(1f))
                dismissControl()
            }
        }
    }
}
