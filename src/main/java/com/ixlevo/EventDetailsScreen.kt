/*
 * Builds the full-screen event details sheet in Jetpack Compose: a scrim, a sheet at most 600 dp
 * wide with rounded top corners, a floating toolbar and a lazy list of detail cards.
 * EventDetailsScreen holds the screen-wide state (intro flag, scrim fade, share dialog flag,
 * scroll position) and passes everything else to addDetailsItems, which adds only the items the
 * event and callbacks allow. The toolbar's share menu entry flips the same flag that composes
 * ShareCardComposerDialog. The scrim fades out when the sheet's window position starts moving
 * down, read from layout.
 */
package com.ixlevo

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import java.time.Instant
import java.util.Locale

/**
 * Only the two top corners are rounded, so the sheet's bottom edge, which reaches the window
 * bottom, stays square.
 */
private val SheetShape = FgContinuousShape(38.dp, corners = setOf(FgCorner.TopStart, FgCorner.TopEnd))

/**
 * Shows one event in a sheet; spanish picks the language for all text below, and bottomObstruction
 * shortens the list's viewport from the bottom, while the optional models and callbacks left null
 * drop their list items.
 */
@Composable fun EventDetailsScreen(
    event: Event,
    day: String?,
    spanish: Boolean,
    now: Instant,
    saved: Boolean,
    approximate: Boolean,
    onToggleSave: () -> Unit,
    onLanguage: (Boolean) -> Unit,
    onClose: () -> Unit,
    follow: YouFollow? = null,
    feed: ManagedFeed? = null,
    onFollowExplain: (FollowSubject) -> Unit = {},
    onMuteRequest: (MuteRequest) -> Unit = {},
    onShowOnMap: (() -> Unit)? = null,
    savedSeries: String? = null,
    bottomObstruction: Dp = 0.dp,
) {
    // Read during composition; it sets the scrim's starting alpha and timing, and is passed down,
    // under the name expanded, as the description's reduceMotion.
    val reduce = fgReduceMotion()
    // The same title names the accessibility pane of the sheet.
    val title = event.title.text(spanish)
    // Bottom safe-drawing inset, used twice: the background stops short of it, and the list adds
    // it to its end padding so the last item can scroll clear of it.
    val bottomInset = WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom).asPaddingValues().calculateBottomPadding()
    // Whether the sheet has already been shown; survives recreation so the
    // scrim does not fade in again.
    val didIntro = rememberSaveable { mutableStateOf(false) }
    // Keyed on event.id and day, so opening another event or day drops a pending share dialog;
    // plain remember means the flag is not kept across recreation.
    var showShareComposer by remember(event.id, day) { mutableStateOf(false) }
    // Scrim opacity factor from 0 to 1; its start value is fixed at creation: 1 if the intro
    // already ran or motion is reduced, otherwise 0 so the first effect run fades it in.
    val enterAlpha = remember {
        Animatable(
            if (didIntro.value) {
                1f
            } else if (reduce) {
                1f
            } else {
                0f
            },
        )
    }
    // True while the sheet moves down in the window, false while it moves up.
    var leaving by remember { mutableStateOf(false) }
    // Previous window Y, held in a plain array rather than state, so writing it from the layout
    // callback never causes recomposition; NaN means no layout has been seen yet.
    val lastY = remember {
        floatArrayOf(Float.NaN)
    }

    // Fades the scrim in once shown and out while leaving. With reduced motion
    // the scrim snaps to its target.
    LaunchedEffect(leaving) {
        // The first run, with leaving false, is the moment the intro counts as done.
        didIntro.value = true
        val target = if (leaving) 0f else 1f
        if (reduce) {
            enterAlpha.snapTo(target)
        } else {
            // Leaving fades out over 250 ms with the default easing; entering fades in over 300 ms
            // linearly.
            enterAlpha.animateTo(
                target,
                if (leaving) tween(250) else tween(300, easing = LinearEasing),
            )
        }
    }
    val palette = FgTheme.palette
    Box(
        Modifier
            .fillMaxSize()
            // Compares the window Y with the previous layout to tell the
            // direction the sheet is moving in.
            .onGloballyPositioned { coords ->
                val y = coords.positionInWindow().y
                val previous = lastY[0]
                // The first layout only records its Y.
                if (!previous.isNaN()) {
                    when {
                        // A half-pixel dead band ignores jitter: with previous at 100f, a Y of
                        // 100.4f changes nothing, 100.6f sets leaving and 99.4f clears it.
                        y > previous + .5f -> {
                            leaving = true
                        }

                        y < previous - .5f -> {
                            leaving = false
                        }
                    }
                }
                lastY[0] = y
            }
            .drawBehind {
                // Scrim alpha is read in the draw phase, so the animation only
                // redraws.
                drawRect(
                    color = palette.sheetScrim.copy(alpha = palette.sheetScrim.alpha * enterAlpha.value),
                    // Reaches one full height above the box.
                    topLeft = Offset(0f, -size.height),
                    size = Size(size.width, size.height * 2),
                )
            }.fgBlockTouchesBelow(),
    ) {
        // Only top and side insets are applied here, so the sheet's colour runs to the window
        // bottom and the bottom inset is handled inside as padding.
        Box(Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
            contentAlignment = Alignment.TopCenter,) {
            // The sheet: centred, capped at 600 dp, clipped to SheetShape, with sheetBar showing
            // through the 74 dp band that the background leaves uncovered behind the toolbar.
            Box(
                Modifier
                    .widthIn(max = 600.dp)
                    .fillMaxSize()
                    .clip(SheetShape)
                    .background(palette.sheetBar)
                    // One pane for the whole detail, announced by its title.
                    .semantics {
                        paneTitle = title
                        isTraversalGroup = true
                    },
            ) {
            // Background below the 74 dp toolbar band, above the bottom safe area.
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(top = 74.dp, bottom = bottomInset)
                    .background(palette.background)
                    .paperGrain(),
            )
            // Toolbar draws above the list; its share action opens the share
            // card composer.
            DetailsToolbar(
                event,
                spanish,
                onLanguage,
                onClose,
                Modifier.align(Alignment.TopStart).zIndex(1f),
            ) { showShareComposer = true }
            // Scroll position survives recreation and is keyed on event.id, so a different event
            // starts at the top.
            val listState = rememberSaveable(event.id, saver = LazyListState.Saver) { LazyListState() }
            // The 98 dp top padding is the 74 dp toolbar band plus 24 dp, the same as the item
            // spacing; bottomObstruction shrinks the viewport, whereas bottomInset only adds
            // scrollable space at the end.
            LazyColumn(
                modifier = Modifier.fillMaxSize()
                    .padding(bottom = bottomObstruction).testTag("event-detail-scroll"),
                state = listState,
                contentPadding = PaddingValues(
                    start = 24.dp,
                    top = 98.dp,
                    end = 24.dp,
                    bottom = 24.dp + bottomInset
                ),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // Arguments are positional and arrive under other names: approximate becomes
                // showEnd, onFollowExplain becomes onAuthCompleted, day becomes eventKey, reduce
                // becomes expanded and onMuteRequest becomes onToggleMuted.
                addDetailsItems(
                    follow,
                    onShowOnMap,
                    event,
                    savedSeries,
                    spanish,
                    feed,
                    now,
                    approximate,
                    onFollowExplain,
                    palette,
                    day,
                    saved,
                    onToggleSave,
                    reduce,
                    onMuteRequest,
                )
            }
            }
        }
    }

    // Composed after the sheet's Box; the composer gets a function it can call for the current
    // time instead of the screen's fixed now, and its dismissal clears the flag.
    if (showShareComposer) {
        ShareCardComposerDialog(
            event,
            day,
            spanish,
            { AppClock.now() },
        ) { showShareComposer = false }
    }

}

// Fills the details list: header, facts, optional follow and map buttons, credit,
// actions, saved series, poster, translation, description, mute controls and the closing bar.
private fun LazyListScope.addDetailsItems(
    follow: YouFollow?,
    onShowOnMap: (() -> Unit)?,
    event: Event,
    savedSeries: String?,
    spanish: Boolean,
    feed: ManagedFeed?,
    now: Instant,
    showEnd: Boolean,
    onAuthCompleted: (FollowSubject) -> Unit,
    palette: FgPalette,
    eventKey: String?,
    saved: Boolean,
    onToggleSaved: () -> Unit,
    expanded: Boolean,
    onToggleMuted: (MuteRequest) -> Unit,
) {
    // Each item has a fixed string key, so conditional items coming and going do not shift the
    // identity of the others.
    item(key = "header") { DetailsHeaderCard(event, spanish) }
    item(key = "facts") { DetailsFacts(event, spanish, now, showEnd) }
    // Follow buttons need both a follow model and its access.wired flag.
    if (follow != null && follow.access.wired) {
        item(key = "follow") { FollowDetailsButtons(follow, event, spanish, onAuthCompleted) }
    }
    // The presence of the callback alone decides the map link; the 44 dp minimum height gives the
    // text link at least that much tap height.
    if (onShowOnMap != null) {
        item(key = "show-on-map") {
            Text(
                text = if (spanish) "Mostrar en el mapa" else "Show on map",
                color = palette.accent,
                style = FgType.label17Bold,
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .testTag("details-show-on-map")
                    .fgPressable(onShowOnMap),
            )
        }
    }
    // Only events with a discoveryCredit get the credit card.
    event.discoveryCredit?.let { credit -> item(key = "credit") { DetailsCredit(credit, spanish) } }
    // eventKey here carries the screen's day value.
    item(key = "actions") { DetailsActionRow(event, eventKey, spanish, now, saved, onToggleSaved) }
    savedSeries?.let {
        item(key = "saved-series") {
            Text(
                text = it,
                color = palette.secondaryInk,
                style = FgType.body13,
                modifier = Modifier.testTag("details-saved-series"),
            )
        }
    }
    // Whether a poster appears rests on posterAllowed given flyerURL alone.
    if (posterAllowed(event.flyerURL)) {
        item(key = "flyer") { PosterImage(event, true, spanish, Modifier.testTag("event-detail-poster")) }
    }
    // Added only when DetailsText.translation returns text for this event and language.
    DetailsText.translation(event, spanish)?.let { text ->
        item(key = "translation") { Text(text, color = palette.secondaryInk, style = FgType.body14) }
    }
    // expanded holds the screen's reduced-motion flag; the open or closed state lives inside
    // DetailsDescription itself.
    item(key = "description") { DetailsDescription(event, spanish, expanded) }
    // Mute controls need follow and feed but, unlike the follow buttons, not access.wired.
    if (follow != null && feed != null) {
        item(key = "mute-controls") {
            MuteDetailsControls(follow, event, eventKey, feed, spanish, now, onToggleMuted)
        }
    }
    // A 12 dp accent bar with 4 dp corners ends the list.
    item(key = "closing") {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(12.dp)
                .clip(ClosingShape)
                .background(palette.accent),
        )
    }
}

private val ClosingShape = FgContinuousShape(4.dp)

@Composable
private fun DetailsToolbar(
    event: Event,
    spanish: Boolean,
    onLanguage: (Boolean) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
    onShareImage: () -> Unit,
) {
    val pal = FgTheme.palette
    val context = LocalContext.current
    // The menu's open flag lives here and is passed down as a MutableState, read and written
    // through isMenuOpen and setMenuOpen.
    val securityMenuOpen = remember { mutableStateOf(false) }
    // Caps the font scale for everything drawn inside the toolbar.
    FgFontScaleCap(maxScale = 1.353f) {
        // This caller always passes true for the more button, and onShareImage becomes the menu's
        // share action.
        DetailsToolbarContent(
            modifier,
            onLanguage,
            spanish,
            pal,
            true,
            onClose,
            onShareImage,
            event,
            context,
            securityMenuOpen,
        )
    }
}

/**
 * 50 percent corners give fully round ends: on the 44 dp capsules each end has a 22 dp radius.
 */
private val CapsuleShape = RoundedCornerShape(50)

/**
 * Toolbar of the event details screen: the language switch, the more menu
 * and the done button.
 */
@Composable
private fun DetailsToolbarContent(
    modifier: Modifier,
    onLanguageChange: (Boolean) -> Unit,
    isOtherLanguage: Boolean,
    palette: FgPalette,
    showMoreButton: Boolean,
    onDone: () -> Unit,
    onMenuAction: () -> Unit,
    event: Event,
    context: Context,
    state: MutableState<Boolean>,
) {
    // The 74 dp height matches the background's top padding and is part of the list's 98 dp top
    // padding.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(74.dp)
            // Accessibility services visit the toolbar before the rest of the screen.
            .semantics {
                isTraversalGroup = true
                // A negative index orders this group before siblings at the default index of zero.
                traversalIndex = -1f
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The padding comes before fgPressable in the chain, so taps land only on the 44 dp
        // capsule and not in the 20 dp margin around it.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(top = 20.dp, start = 19.7.dp)
                .testTag("event-detail-language")
                .fgPressable(onClick = {
                    detailsEnglishButton(onLanguageChange, isOtherLanguage)
                })
                .height(44.dp)
                .widthIn(min = 94.dp)
                .fgGlassShadow(CapsuleShape)
                .fgGlassRim(CapsuleShape, FgGlassRim.Capsule)
                .clip(CapsuleShape)
                .background(palette.glassCapsule)
                .padding(horizontal = 16.5.dp),
            contentAlignment = Alignment.Center,
        ) {
            // One line only; widthIn(min = 94.dp) on the capsule keeps a short label from
            // narrowing it.
            Text(
                text = DetailsText.otherLanguage(isOtherLanguage),
                style = FgType.body17,
                color = palette.ink,
                maxLines = 1,
            )
        }

        // The right-hand capsule holds the more button and the done button side by side.
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 20.dp, end = 20.dp)
                .height(44.dp)
                .fgGlassShadow(CapsuleShape)
                .fgGlassRim(CapsuleShape, FgGlassRim.Capsule)
                .clip(CapsuleShape)
                .background(palette.glassCapsule),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            if (showMoreButton) {
                // Button and menu share this Box; the button only ever opens the menu and
                // dismissal only closes it.
                Box(contentAlignment = Alignment.TopStart) {
                    // A 44 dp square tap area; the 4 dp start padding applied after size leaves 40
                    // dp of width for the 31 dp icon.
                    Box(
                        modifier = Modifier
                            .testTag("event-detail-more")
                            .fgPressable(onClick = { setMenuOpen(state,true) })
                            .semantics { contentDescription = DetailsText.more(isOtherLanguage) }
                            .size(44.dp)
                            .padding(start = 4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // No description here, because the wrapping Box sets the more label
                        // through semantics.
                        FgIcon(
                            FgIcons.moreCircle, null,
                            Modifier.size(31.dp),
                            palette.glassGlyph,
                        )
                    }
                    FgMenu(
                        expanded = isMenuOpen(state),
                        onDismiss = { setMenuOpen(state,false) },
                    ) {
                        // onMenuAction is the share-image action handed in from DetailsToolbar.
                        detailsToolbarItems(isOtherLanguage, event, context, onMenuAction)
                    }
                }
            }

            // The minimum width includes the start padding: 75.7 dp minus 12 dp leaves the same
            // 63.7 dp content width as when the more button is absent.
            Box(
                modifier = Modifier
                    .testTag("event-detail-done")
                    .fgPressable(onClick = onDone)
                    .fillMaxHeight()
                    .widthIn(min = if (showMoreButton) 75.7.dp else 63.7.dp)
                    .padding(start = if (showMoreButton) 12.dp else 0.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = DetailsText.done(isOtherLanguage),
                    style = FgType.label17Bold,
                    color = palette.ink,
                    maxLines = 1,
                )
            }
        }
    }
}

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/** Continuous-curve card shape. */
private val CardShape = FgContinuousShape(12.dp)

/** Language toggle button click logic: flips the language flag. */
internal fun detailsEnglishButton(onLanguageChange: (Boolean) -> Unit, englishIsOn: Boolean) {
    // Passes the negation: with the flag true the callback receives false, and with false it
    // receives true.
    onLanguageChange(!englishIsOn)
}

/** Toolbar overflow-menu content: Create Share Image, then Tickets (when a
 *  ticket URL exists), then Original Post (when a source URL exists). */
internal fun FgMenuScope.detailsToolbarItems(
    spanish: Boolean,
    event: Event,
    context: Context,
    onCreateShareImage: () -> Unit,
) {
    // Create Share Image is always the first entry, whatever URLs the event has.
    item(
        label = ShareCardText.title(spanish),
        trailingIcon = FgIcons.share,
        tag = "details-create-share-image",
    ) { onCreateShareImage() }
    // Events with a ticket URL get a Tickets entry.
    event.ticketURL?.let { url ->
        item(
            label = DetailsText.tickets(spanish),
            trailingIcon = FgIcons.ticket,
            tag = "event-detail-tickets",
        ) { launch(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)), spanish) }
    }
    // Events with a source URL get a caution-labeled link to the original post.
    event.sourceURL?.let { url ->
        item(
            label = DetailsText.original(spanish),
            trailingIcon = FgIcons.arrowOutward,
            supportingText = DetailsText.originalCaution(spanish),
            tag = "event-detail-original-post",
        ) { launch(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)), spanish) }
    }
}

// --- Header card ---------------------------------------------------------

@Composable
private fun DetailsHeaderCard(event: Event, spanish: Boolean) {
    val palette = FgTheme.palette
    val category = event.category.fullName(spanish)
    // Clipping the column to the 12 dp card shape rounds the band and the title panel together.
    Column(modifier = Modifier.fillMaxWidth().clip(CardShape)) {
        // Solid accent-color top band.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(palette.accent)
                .clearAndSetSemantics {
                    // Replaces the band's glyph and uppercase text with one heading that reads the
                    // category name in its normal case.
                    heading()
                    contentDescription = category
                }
                .padding(16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 13.3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CategoryGlyph(event.category, 13.dp, palette.onAccent)
                Spacer(Modifier.width(8.dp))
                // Uppercasing with Locale.ROOT gives the same result whatever the device's locale.
                Text(
                    text = category.uppercase(Locale.ROOT),
                    color = palette.onAccent,
                    style = FgType.kicker11,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // Action-colored panel with the event title.
        Text(
            text = event.title.text(spanish),
            color = palette.ink,
            style = FgType.detailTitle.copy(lineBreak = LineBreak.Simple, hyphens = Hyphens.None),
            modifier = Modifier
                .testTag("event-detail-title")
                .semantics { heading() }
                .fillMaxWidth()
                .background(palette.action)
                .padding(20.dp),
        )
    }
}

// Facts block of an event: date and time, venue, address, doors,
// approximation note, admission and source handle.
@Composable
private fun DetailsFacts(event: Event, spanish: Boolean, now: Instant, approximate: Boolean) {
    val palette = FgTheme.palette
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The date wraps with simple line breaking and no hyphens, so words stay whole.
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
        // An address that formats to an empty string is dropped, not shown as a blank line.
        EventDisplayText.place(event.address.text(spanish)).takeIf(String::isNotEmpty)?.let {
            Text(it, color = palette.muted, style = FgType.body15)
        }
        // The doors line appears only when DetailsText.doorsLine returns one.
        DetailsText.doorsLine(event, spanish)?.let {
            Text(it, color = palette.ink, style = FgType.body15)
        }
        // approximate is the screen's approximate flag, passed through addDetailsItems as showEnd.
        if (approximate) {
            Text(
                ApproximationText.pin(spanish),
                color = palette.accent,
                style = FgType.label14Bold,
            )
        }
        // Admission always renders, as a glyph plus text in the cover-charge colour.
        val admission = DetailsText.admission(event.admission, spanish)
        Row(verticalAlignment = Alignment.CenterVertically) {
            DetailsAdmissionGlyph(admission.glyph, palette.coverChargeInk, size = 14.dp.fgScaled())
            Spacer(Modifier.width(8.dp))
            Text(admission.text, color = palette.coverChargeInk, style = FgType.caption12Bold)
        }
        // The row merges its descendants, so the icon and handle are read as one element; the icon
        // itself has no description.
        DetailsText.handle(event.sourceProfile)?.let { handle ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .testTag("event-detail-handle")
                    .semantics(mergeDescendants = true) {},
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed 18.4 dp slot centres the 16 dp icon, and the handle text starts 7.3 dp
                // after it.
                Box(Modifier.width(18.4.dp.fgScaled()), contentAlignment = Alignment.Center) {
                    FgIcon(
                        FgIcons.searchBold,
                        null,
                        Modifier.size(16.dp.fgScaled()),
                        palette.ink
                    )
                }
                Spacer(Modifier.width(7.3.dp))
                Text(handle, color = palette.ink, style = FgType.label15Bold)
            }
        }
    }
}

// Credit card of the event details, with its text and a link button that opens the credit URL.
@Composable
private fun DetailsCredit(credit: DiscoveryCredit, spanish: Boolean) {
    val palette = FgTheme.palette
    val context = LocalContext.current
    val shape = CardShape

    // fgStroke sits before clip in the chain, so the clip does not cut what it draws.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("valley-echoes-credit")
            .fgStroke(shape, palette.creditOutline, 1.dp, FgStroke.Centered)
            .clip(shape)
            .background(palette.action)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            DetailsText.creditKicker(spanish),
            color = palette.ink,
            style = FgType.kicker11,
        )
        Text(
            DetailsText.creditBody(spanish),
            modifier = Modifier.fillMaxWidth(),
            color = palette.ink,
            style = FgType.body16,
        )
        // Remembered on context, credit and spanish, so the same click lambda is reused until one
        // of those changes.
        val openCredit = remember(context, credit, spanish) {
            { launch(context, Intent(Intent.ACTION_VIEW, Uri.parse(credit.url)), spanish) }
        }
        // The whole row is the link, with creditHint given to fgPressable as its label.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("valley-echoes-link")
                .fgPressable(
                    onClick = openCredit,
                    label = DetailsText.creditHint(spanish),
                )
                .heightIn(min = 52.dp)
                .clip(shape)
                .background(palette.creditButton)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                DetailsText.creditButton(spanish),
                modifier = Modifier.weight(1f),
                color = palette.onCreditButton,
                style = FgType.creditLink,
            )
            // Decorative arrow with no description; the row's label covers it.
            FgIcon(
                FgIcons.arrowOutward,
                null,
                Modifier.size(24.dp.fgScaled()),
                palette.onCreditButton,
            )
        }
    }
}

@Composable
private fun DetailsDescription(
    event: Event,
    spanish: Boolean,
    reduceMotion: Boolean,
) {
    val palette = FgTheme.palette
    // Keyed on event.id and spanish: switching event or language collapses the description again;
    // otherwise the state survives recreation.
    var expanded by rememberSaveable(event.id, spanish) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The whole accent row toggles the body, and its stateDescription reports whether it is
        // expanded.
        Row(
            Modifier
                .fillMaxWidth()
                .testTag("event-description-toggle")
                .fgPressable({ expanded = !expanded })
                .semantics { stateDescription = DetailsText.expanded(expanded, spanish) }
                .heightIn(min = 52.dp)
                .clip(CardShape)
                .background(palette.accent)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                DetailsText.moreDetails(spanish),
                Modifier.weight(1f),
                color = palette.onAccent,
                style = FgType.accordion,
            )
            // The chevron points up while expanded and down while collapsed.
            FgIcon(
                if (expanded) FgIcons.chevronUpR17 else FgIcons.chevronDownR17,
                contentDescription = null,
                modifier = Modifier.size(fgScaled(16.dp), fgScaled(10.dp)),
                tint = palette.onAccent,
            )
        }
        // With reduced motion the body appears and vanishes at once; otherwise it expands and
        // fades in together over 200 ms, and the exit mirrors this.
        val enter =
            if (reduceMotion) EnterTransition.None
            else
                expandVertically(tween(200, easing = EaseOut)) +
                    fadeIn(tween(200, easing = EaseOut))
        val exit =
            if (reduceMotion) ExitTransition.None
            else
                shrinkVertically(tween(200, easing = EaseOut)) +
                    fadeOut(tween(200, easing = EaseOut))
        // The body text leaves composition once it is hidden and its exit has finished.
        AnimatedVisibility(expanded, enter = enter, exit = exit) {
            Text(
                text = EventDisplayText.prose(event.description.text(spanish)),
                Modifier
                    .fillMaxWidth()
                    .testTag("event-description-body"),
                color = palette.ink,
                style = FgType.detailBody,
            )
        }
    }
}
