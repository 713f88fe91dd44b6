/*
 * Renders follow buttons for an event's organizer and venue, plus a sheet that explains follow
 * extras for one of them. Both composables read the follow store from follow.follows and the
 * extras state from follow.access.followState. Reading store.revision makes them recompose when
 * the store changes. A button tap either toggles the follow directly, when the state allows
 * extras, or passes a FollowSubject to onExplain, which a caller can use to show
 * FollowExtrasSheet. The sheet picks its actions from the FollowExtrasState and from whether the
 * subject is already followed.
 */
package com.ixlevo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/** Follow buttons for an event's organizer and venue. Hidden entirely when follow access isn't wired. */
@Composable
fun FollowDetailsButtons(follow: YouFollow, event: Event, spanish: Boolean, onExplain: (FollowSubject) -> Unit) {
    if (!follow.access.wired) return
    val store = follow.follows
    // Read so this recomposes when the store changes.
    @Suppress("UNUSED_VARIABLE") val revision = store.revision
    // Both capsules share this state and its allowed flag, so their labels, icons and click
    // behaviour agree.
    val state = follow.access.followState
    val allowed = state.allowsFollowExtras
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // The organizer capsule appears only when a public profile exists. The same profile string
        // feeds the label and is the key checked in store.organizers.
        FollowKeys.publicOrganizerProfile(event)?.let { profile ->
            val on = store.organizers.contains(profile)
            val label = if (on) FollowButtonText.followingOrganizer(profile, spanish)
                        else FollowButtonText.followOrganizer(profile, spanish)
            // The remember keys include allowed and state, so the lambda is rebuilt when extras
            // change. A cached lambda would otherwise keep toggling after extras stopped being
            // allowed, or keep explaining after they returned.
            FollowCapsule(on, allowed, label, spanish, "follow-organizer-${event.id}",
                remember(allowed, store, profile, state, onExplain) {
                    { if (allowed) store.toggleOrganizer(profile, state) else onExplain(FollowSubject.Organizer(profile)) }
                })
        }
        // The place key only gates whether the venue capsule shows. Following and toggling both go
        // through the event itself.
        FollowKeys.placeKey(event)?.let {
            val on = store.isFollowingVenue(event)
            FollowCapsule(on, allowed, if (on) FollowButtonText.followingVenue(spanish) else FollowButtonText.followVenue(spanish),
                spanish, "follow-venue-${event.id}",
                remember(allowed, store, event, state, onExplain) {
                    { if (allowed) store.toggleVenue(event, state) else onExplain(FollowSubject.Venue) }
                })
        }
    }
}

@Composable
private fun FollowCapsule(on: Boolean, allowed: Boolean, title: String, spanish: Boolean, tag: String, onClick: () -> Unit) {
    val p = FgTheme.palette
    // This expression parses as title + (if on ... else ...). For example, with allowed false, on
    // false and title "Follow venue", the result is "Follow venue · Extra". With on true, the
    // paused suffix is appended instead.
    val text = if (allowed) title else title + if (on) FollowButtonText.pausedSuffix(spanish) else " · Extra"
    // A followed subject without extras is drawn outlined, just like an unfollowed one. Only the
    // pause suffix and the state description tell them apart.
    val fill = on && allowed
    val shape = RoundedCornerShape(50)
    // The accessibility state comes from on and allowed together, since the visual fill alone does
    // not distinguish paused from unfollowed.
    val state = FollowButtonText.value(on, allowed, spanish)
    // Clip comes before background so the accent fill takes the pill shape. Padding comes last, so
    // the press target, semantics and test tag cover the whole padded pill, which is at least 44dp
    // tall.
    Row(
        modifier = Modifier.heightIn(min = 44.dp)
            .clip(shape)
            .let { if (fill) it.background(p.accent) else it }
            .fgStroke(shape, p.accent, 1.5.dp, FgStroke.Inside)
            .fgPressable(press = FgPress.Dim, onClick = onClick)
            .semantics { stateDescription = state }
            .testTag(tag)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check or plus icon is drawn only when extras are allowed. Its null description
        // leaves the meaning to the label text.
        if (allowed) FgIcon(if (on) FgIcons.check else FgIcons.plus, null, Modifier.size(14.dp),
            tint = if (fill) p.onAccent else p.accent)
        // Up to three lines lets long organizer names wrap instead of being cut to one line.
        Text(text, style = FgType.label14Bold, color = if (fill) p.onAccent else p.accent, maxLines = 3)
    }
}

/** Sheet explaining follow extras for an organizer or venue, with the actions that fit
 *  the current extras state. */
@Composable
fun FollowExtrasSheet(follow: YouFollow, subject: FollowSubject, event: Event, spanish: Boolean, onClose: () -> Unit) {
    val p = FgTheme.palette
    val store = follow.follows
    // Read so this recomposes when the store changes.
    @Suppress("UNUSED_VARIABLE") val revision = store.revision
    val state = follow.access.followState
    val organizer = subject is FollowSubject.Organizer
    // Organizers are shown as "@profile". Venues use the localized venue text, formatted as a
    // place.
    val name = when (subject) {
        is FollowSubject.Organizer -> "@${subject.profile}"
        FollowSubject.Venue -> event.venue.text(spanish).let { EventDisplayText.place(it) }
    }
    val following = when (subject) {
        is FollowSubject.Organizer -> store.organizers.contains(subject.profile)
        FollowSubject.Venue -> store.isFollowingVenue(event)
    }
    val title = FollowButtonText.sheetTitle(subject, spanish)
    NavSheet(title, title, FollowText.done(spanish), onClose, null) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp).testTag("follow-extras-sheet"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(name, style = FgType.dayTitle, color = p.ink, modifier = Modifier.widthIn(max = 610.dp).fillMaxWidth().semantics { heading() })
            Text(FollowButtonText.explain(spanish), style = FgType.body17, color = p.ink, modifier = Modifier.widthIn(max = 610.dp).fillMaxWidth())
            // This note appears when the subject is still followed but extras are off, so the user
            // sees the follow is kept rather than lost.
            if (following && !state.allowsFollowExtras)
                Text(FollowButtonText.keptPaused(spanish), style = FgType.label17Bold, color = p.ink,
                    modifier = Modifier.widthIn(max = 610.dp).fillMaxWidth().testTag("follow-extras-paused"))
            // After any toggle the sheet closes itself, so the sheet never stays open showing a
            // follow state that has just changed.
            val toggle = remember(subject, store, state, event, onClose) {
                {
                    when (subject) {
                        is FollowSubject.Organizer -> store.toggleOrganizer(subject.profile, state)
                        FollowSubject.Venue -> store.toggleVenue(event, state)
                    }
                    onClose()
                }
            }
            // RESOLVING shows only the checking text. ACTIVE and BETA_PREVIEW offer a follow
            // button, or the active-again note when already following. Every other state shows a
            // state message with optional offer and remove buttons.
            when (state) {
                FollowExtrasState.RESOLVING ->
                    Text(FollowText.checking(spanish), style = FgType.body17, color = p.muted,
                        modifier = Modifier.widthIn(max = 610.dp).fillMaxWidth().testTag("follow-extras-checking"))
                FollowExtrasState.ACTIVE, FollowExtrasState.BETA_PREVIEW -> if (!following)
                    Box(Modifier.widthIn(max = 610.dp).fillMaxWidth()) {
                        RecoveryButton(
                            if (organizer) FollowButtonText.followOrganizer(name.removePrefix("@"), spanish)
                            else FollowButtonText.followVenue(spanish),
                            "follow-extras-confirm", toggle,
                        )
                    }
                else
                    Text(FollowButtonText.activeAgain(spanish), style = FgType.label17Bold, color = p.ink,
                        modifier = Modifier.widthIn(max = 610.dp).fillMaxWidth())
                else -> {
                    Text(
                        when (state) {
                            FollowExtrasState.LAPSED -> FollowButtonText.lapsed(spanish)
                            // Any state other than LAPSED and RESTORE_FAILED, and not handled
                            // above, gets the generic inactive message.
                            FollowExtrasState.RESTORE_FAILED -> FollowButtonText.restoreFailed(spanish)
                            else -> FollowButtonText.inactive(spanish)
                        },
                        style = FgType.body17, color = p.ink,
                        modifier = Modifier.widthIn(max = 610.dp).fillMaxWidth().testTag("follow-extras-state-${state.raw}"),
                    )
                    // The offer button is shown only when a handler for opening extras is
                    // supplied.
                    follow.onOpenExtras?.let { open ->
                        Box(Modifier.widthIn(max = 610.dp).fillMaxWidth().heightIn(min = 44.dp)
                            .fgStroke(RoundedCornerShape(10.dp), p.accent, 1.5.dp, FgStroke.Inside).clip(RoundedCornerShape(10.dp))
                            .fgPressable(press = FgPress.Dim, onClick = open)
                            .testTag("follow-extras-offer"), contentAlignment = Alignment.Center) {
                            Text(FollowText.seeExtras(spanish), style = FgType.label15Bold, color = p.accent)
                        }
                    }
                    // The remove button shows only while following. It reuses toggle, so tapping
                    // it toggles the existing follow with the current state and closes the sheet.
                    if (following)
                        Box(Modifier.widthIn(max = 610.dp).fillMaxWidth().heightIn(min = 44.dp)
                            .fgStroke(RoundedCornerShape(10.dp), p.accent, 1.5.dp, FgStroke.Inside).clip(RoundedCornerShape(10.dp))
                            .fgPressable(press = FgPress.Dim, onClick = toggle)
                            .testTag("follow-extras-remove"), contentAlignment = Alignment.Center) {
                            Text(FollowButtonText.removeFree(spanish), style = FgType.label15Bold, color = p.accent)
                        }
                }
            }
            // Cancel is always present and only closes the sheet, leaving the store untouched.
            Box(Modifier.widthIn(max = 610.dp).fillMaxWidth().heightIn(min = 44.dp)
                .fgPressable(press = FgPress.Dim, onClick = onClose).testTag("follow-extras-cancel"),
                contentAlignment = Alignment.Center) {
                Text(MuteText.cancel(spanish), style = FgType.label15Bold, color = p.accent)
            }
        }
    }
}
