/*
 * Renders the mute and hide actions in an event's details and the confirmation sheet that applies
 * one. The details controls turn a tapped action into a MuteRequest through muteRequest and pass
 * it to onRequest without changing anything. The sheet finds the request's event in the feed by
 * id, shows a summary and an explanation for the chosen action, and on confirm calls
 * follow.mutes.create. On success it closes; on failure it keeps a local flag that shows an error
 * line. Both composables read state from the same YouFollow, so the mutes and the access rules
 * decide what each one shows.
 */
package com.ixlevo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Keeps the shown day only if the event matches it at now. Otherwise it asks the event for its
 * next matching day, starting from fresnoToday(now) and passing 366L as given. The resulting day
 * may be null, and the sheet then shows its date-unavailable text.
 */
internal fun muteRequest(
    action: MuteAction,
    e: Event,
    shownDay: String?,
    now: Instant
): MuteRequest =
    MuteRequest(
        action = action,
        eventId = e.id,
        day = shownDay?.takeIf { e.matchesDay(it, now) }
             ?: e.nextMatchingDay(fresnoToday(now), 366L, now)
    )

/**
 * The Spanish pattern puts the day number before the month name and quotes 'de' as a literal. The
 * English pattern puts the month name first, and both start with the full weekday name.
 */
internal fun muteWeekdayAndDate(day: LocalDate, spanish: Boolean): String {
    val locale = if (spanish) Locale.forLanguageTag("es-MX") else Locale.US
    val pattern = if (spanish) "EEEE, d 'de' MMMM" else "EEEE, MMMM d"
    return day.format(DateTimeFormatter.ofPattern(pattern, locale))
}

/**
 * Shows the event's mute actions in its details. Each action only builds a request and hands it to
 * onRequest; nothing is muted until the sheet confirms.
 */
@Composable
internal fun MuteDetailsControls(
    follow: YouFollow,
    event: Event,
    shownDay: String?,
    feed: ManagedFeed,
    spanish: Boolean,
    now: Instant,
    onRequest: (MuteRequest) -> Unit
) {
    val p = FgTheme.palette
    // Read so that mute changes trigger recomposition.
    follow.mutes.revision
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("event-exclusions"),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // This note appears only when the mutes already exclude this occurrence for the shown day
        // at now.
        if (follow.mutes.isExcluded(event, shownDay, feed, now)) {
            Text(MuteText.occurrenceExcluded(spanish), color = p.ink, style = FgType.body13)
        }
        // The organizer action depends only on there being an organizer key. Unlike the two
        // actions below, it does not check access.canCreate.
        FollowKeys.organizerKey(event.sourceProfile)?.let { handle ->
            TextAction(
                MuteText.muteOrganizerTarget(handle, spanish),
                "event-mute-organizer"
            ) { onRequest(muteRequest(MuteAction.ORGANIZER, event, shownDay, now)) }
        }
        // Both hide and venue depend on access for HIDE; the venue action is not checked against
        // VENUE here.
        if (follow.access.canCreate(MuteAction.HIDE)) {
            TextAction(
                MuteText.hideThisEvent(spanish),
                "event-exclusions-hide"
            ) { onRequest(muteRequest(MuteAction.HIDE, event, shownDay, now)) }
            // The venue target only decides whether the venue action shows; its label uses the
            // event's venue text.
            FollowKeys.venueMuteTarget(event)?.let {
                TextAction(
                    MuteText.muteVenueTarget(EventDisplayText.place(event.venue.text(spanish)), spanish),
                    "event-exclusions-venue"
                ) { onRequest(muteRequest(MuteAction.VENUE, event, shownDay, now)) }
            }
        }
    }
}

/**
 * A left-aligned tappable label with a 44dp minimum height, tagged for tests.
 */
@Composable
private fun TextAction(text: String, tag: String, onClick: () -> Unit) {
    val p = FgTheme.palette
    Box(
        Modifier
            .heightIn(min = 44.dp)
            .fgPressable(onClick = onClick, press = FgPress.Dim)
            .testTag(tag),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(text, color = p.accent, style = FgType.label15Bold)
    }
}

/* ── Confirmation ───────────────────────────────────────────────────── */

@Composable
internal fun MuteActionSheet(
    follow: YouFollow,
    request: MuteRequest,
    feed: ManagedFeed,
    spanish: Boolean,
    now: Instant,
    onClose: () -> Unit
) {
    val p = FgTheme.palette
    // The event is null if it is no longer in the feed. The sheet then shows date-unavailable as
    // the summary, skips the details and hides the confirm button.
    val event = feed.events.firstOrNull { it.id == request.eventId }
    // Set only when create returns false and never cleared while the sheet stays in composition.
    var failed by remember { mutableStateOf(false) }
    val title = when (request.action) {
        MuteAction.HIDE -> MuteText.hideThisEvent(spanish)
        MuteAction.ORGANIZER -> MuteText.muteOrganizer(spanish)
        MuteAction.VENUE -> MuteText.muteVenue(spanish)
    }
    NavSheet(
        title,
        title,
        FollowText.done(spanish),
        onClose,
        null
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(20.dp),
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .testTag("exclusion-confirmation")
        ) {
            // Caps text width at 610dp on wide screens and fills the width on narrow ones.
            val measure = Modifier
                .widthIn(max = 610.dp)
                .fillMaxWidth()
            val summary =
                if (event == null) MuteText.dateUnavailable(spanish)
                else when (request.action) {
                    MuteAction.HIDE -> event.title.text(spanish)
                    MuteAction.ORGANIZER ->
                        FollowKeys.organizerKey(event.sourceProfile)?.let { "@$it" }.orEmpty()
                    MuteAction.VENUE -> EventDisplayText.place(event.venue.text(spanish))
                }
            Text(
                summary,
                modifier = measure.semantics { heading() },
                color = p.ink,
                style = FgType.dayTitle
            )

            if (event != null) {
                when (request.action) {
                    MuteAction.HIDE -> {
                        // A day string that is not ISO formatted becomes null instead of throwing,
                        // so the line falls back to date-unavailable.
                        val day = request.day?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                        val oneDate = follow.mutes.hideCoversOneDate(event, now)
                        val line = day?.let {
                            val full = muteWeekdayAndDate(it, spanish)
                            // When the hide covers only one date, the full date is wrapped by
                            // onlyDate. A null from onlyDate also falls back to date-unavailable.
                            if (oneDate) MuteText.onlyDate(full, spanish) ?: MuteText.dateUnavailable(spanish)
                            else full
                        } ?: MuteText.dateUnavailable(spanish)
                        Text(line, modifier = measure, color = p.ink, style = FgType.label17Bold)
                        Text(
                            if (oneDate) MuteText.oneDateExplanation(spanish)
                            else MuteText.manyDatesExplanation(spanish),
                            modifier = measure,
                            color = p.ink,
                            style = FgType.body17
                        )
                    }
                    MuteAction.VENUE -> {
                        // The venue target only gates this line; the text shown is the event's
                        // address, not its venue name.
                        val place =
                            FollowKeys.venueMuteTarget(event)?.let { EventDisplayText.place(event.address.text(spanish)) }
                                ?: MuteText.noVenueTarget(spanish)
                        Text(place, modifier = measure, color = p.ink, style = FgType.label17Bold)
                        Text(MuteText.muteExplanation(spanish), modifier = measure, color = p.ink, style = FgType.body17)
                    }
                    MuteAction.ORGANIZER ->
                        Text(MuteText.muteExplanation(spanish), modifier = measure, color = p.ink, style = FgType.body17)
                }
            }

            Text(MuteText.keepsWorking(spanish), modifier = measure, color = p.muted, style = FgType.body13)

            // The confirm button needs both a found event and access for this exact action. The
            // details controls check HIDE for the venue action instead.
            if (event != null && follow.access.canCreate(request.action)) {
                Box(measure) {
                    // Keyed on every captured input, so the click handler never uses a stale event
                    // or feed. muteNowMs() runs at click time, while now comes from the caller.
                    val apply = remember(follow, request, event, feed, spanish, now, onClose) {
                        {
                            if (follow.mutes.create(
                                    request.action,
                                    event,
                                    request.day,
                                    feed,
                                    follow.access,
                                    spanish,
                                    muteNowMs(),
                                    now
                                )
                            ) onClose() else failed = true
                        }
                    }
                    RecoveryButton(title, "confirm-exclusion", action = apply)
                }
            }
            // Shown only after a create attempt has failed.
            if (failed) {
                Text(MuteText.couldNotApply(spanish), modifier = measure, color = p.ink, style = FgType.body15)
            }
            // Cancel closes through onClose, the same callback used by the sheet's done action,
            // without creating a mute.
            Box(
                Modifier
                    .then(measure)
                    .heightIn(min = 44.dp)
                    .fgPressable(onClick = onClose, press = FgPress.Dim),
                contentAlignment = Alignment.Center
            ) {
                Text(MuteText.cancel(spanish), color = p.accent, style = FgType.label15Bold)
            }
        }
    }
}
