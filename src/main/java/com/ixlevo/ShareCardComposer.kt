/*
 * Builds a full-screen dialog where the user composes a shareable image card for an event, with a
 * live preview, link copy and share, and PNG export. ShareCardComposerDialog sends every dismissal
 * through ShareCardFiles.sweep. It makes the dialog window edge-to-edge and then hosts
 * ShareCardComposer. The composer keeps each user choice in remembered Compose state. An effect
 * keyed on those choices rebuilds a request through shareRequest and renders a preview off the
 * main thread. The export button renders a PNG from the same state. The poster is fetched once at
 * start with an eight-second limit, and export stays disabled until that fetch ends.
 */
package com.ixlevo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import java.time.Instant
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** The liquid design defaults to the dark appearance, every other design to light. */
fun ShareCardDesign.defaultAppearance(): ShareCardAppearance =
    when (this) {
        ShareCardDesign.LIQUID -> ShareCardAppearance.DARK
        else -> ShareCardAppearance.LIGHT
    }

@Composable
fun ShareCardComposerDialog(
    event: Event,
    day: String?,
    spanish: Boolean,
    now: () -> Instant,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on context and onDismiss so one lambda is reused across recompositions. Both the
    // dialog's own dismiss request and the composer's Done button go through it, so
    // ShareCardFiles.sweep runs before onDismiss on either path.
    val dismiss = remember(context, onDismiss) {
        {
            ShareCardFiles.sweep(context)
            onDismiss()
        }
    }
    // usePlatformDefaultWidth = false lets the content span the whole screen width instead of the
    // platform's dialog width. The window flags are still set separately below.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Has to be composed inside the dialog content so that LocalView is the dialog's view,
        // whose parent is the DialogWindowProvider that gives access to the window.
        ShareCardEdgeToEdgeWindow()
        ShareCardComposer(event, day, spanish, now, dismiss)
    }
}

/** Dialog windows, even full-screen ones, arrive WITHOUT framework
 *  edge-to-edge: decorFitsSystemWindows on, status and navigation bars
 *  both opaque, display-cutout mode from the dialog's theme. Fix the
 *  window itself rather than guess insets. */
@Composable
private fun ShareCardEdgeToEdgeWindow() {
    val view = LocalView.current
    val dark = FgTheme.palette.isDark
    // SideEffect runs after every successful recomposition, so a change of FgTheme.palette.isDark
    // reapplies the bar icon appearance. Every call inside is a plain setter, so running them
    // again is harmless.
    SideEffect {
        // When the view is not hosted by a dialog, for example in a preview or test host, the
        // parent is not a DialogWindowProvider and nothing is changed.
        val window = (view.parent as? DialogWindowProvider)?.window ?: return@SideEffect
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
        )
        // The window must draw the system bar backgrounds itself for the transparent bar colors
        // set below to show the content underneath.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION")
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // The contrast switch exists only from API 29. Turning it off keeps the system from
        // placing its own scrim behind the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The cutout mode is set on a copy of the attributes and assigned back; the assignment
            // is what pushes the new layout params to the window.
            val attrs = window.attributes
            attrs.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attrs
        }
        val bars = WindowCompat.getInsetsController(window, view)
        // A "light" bar appearance means dark icons, so a light palette gets dark status and
        // navigation icons and a dark palette gets light ones.
        bars.isAppearanceLightStatusBars = !dark
        bars.isAppearanceLightNavigationBars = !dark
    }
}

@Composable
fun ShareCardComposer(
    event: Event, day: String?, spanish: Boolean,
    now: () -> Instant, onDone: () -> Unit,
) {
    val context = LocalContext.current
    val p = FgTheme.palette
    val scope = rememberCoroutineScope()
    val store = remember { InvitationPrefsStore(context) }

    // Rebuilt only when event, day or language change, and it captures now() at that moment. The
    // other choices below use unkeyed remember, so they keep their values when the content
    // changes.
    val content = remember(event, day, spanish) {
        ShareCardContent.make(event, spanish, day, now())
    }
    val fonts = remember { ShareCardFonts.load(context) }

    // The design is drawn once from ShareCardRotation for this showing, and the initial appearance
    // follows that design's default.
    val design = remember { mutableStateOf(ShareCardRotation(store).next) }
    val format = remember { mutableStateOf(ShareCardFormat.STORY) }
    val appearance = remember { mutableStateOf(design.value.defaultAppearance()) }
    // Random.nextInt(n) returns an index in [0, n) and throws when n is zero, so
    // ShareColorway.catalog must not be empty.
    val colorway = remember { mutableIntStateOf(Random.nextInt(ShareColorway.catalog.size)) }
    val artworkEnabled = remember { mutableStateOf(true) }
    val background = remember { mutableStateOf(ShareCardBackground.BLUR) }
    val flyer = remember { mutableStateOf<Bitmap?>(null) }
    // Starts true only when posterAllowed accepts the URL. With no poster, no loading note is
    // shown and export is not held back waiting for one.
    val loadingFlyer = remember { mutableStateOf(posterAllowed(content.flyerURL)) }
    // The bitmap is paired with its plan; plan.fits decides both the too-long message and whether
    // export is enabled.
    val preview = remember { mutableStateOf<Pair<Bitmap, ShareCardPlan>?>(null) }
    val failed = remember { mutableStateOf(false) }
    val copied = remember { mutableStateOf(false) }
    val exporting = remember { mutableStateOf(false) }

    // Runs once while the composer stays in composition. The sweep finishes on IO before the
    // poster wait begins. The url!! relies on posterAllowed accepting only a non-null URL. A
    // timeout leaves flyer null, exactly like a load that yields nothing. In both cases
    // loadingFlyer ends false.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { sweepShareCards(context) }
        val url = content.flyerURL
        // Eight seconds at most for the poster; past that the card goes
        // without artwork.
        if (posterAllowed(url)) flyer.value = withTimeoutOrNull(8_000) { loadPoster(url!!) }
        loadingFlyer.value = false
    }

    DisposableEffect(Unit) {
        // The callback returned here is kept as a token and invoked in onDispose. Export
        // completion therefore advances the rotation only while this composer is on screen.
        val token = ShareCardFiles.onChosen(context) {
            ShareCardRotation(store).didExport()
        }
        onDispose { token() }
    }

    // The keys cover every state that shareRequest reads, so any change cancels a render still in
    // progress and starts a fresh one. Including flyer re-renders the preview when the poster
    // arrives.
    LaunchedEffect(design.value, format.value, appearance.value, colorway.intValue,
        artworkEnabled.value, flyer.value, background.value) {
        val request = shareRequest(content, design, format, appearance, colorway,
            flyer, artworkEnabled, background, now())
        // Rendering runs on Dispatchers.Default. Until it finishes, preview keeps the previous
        // bitmap, so the card never blanks between choices.
        preview.value = withContext(Dispatchers.Default) { previewShareCard(request, fonts) }
    }

    Box(
        Modifier.fillMaxSize().background(p.background).testTag("share-composer"),
    ) {
        // The window is edge-to-edge, so the controls are padded by the safeDrawing insets while
        // the outer Box still paints the background behind the bars.
        Column(
            Modifier.fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .testTag("share-composer-safe"),
        ) {
            // Toolbar
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(ShareCardText.title(spanish), Modifier.weight(1f).semantics { heading() },
                    color = p.ink, style = FgType.label15Bold)
                // heightIn(min = 48.dp) keeps a full-size touch target. When hosted by the dialog,
                // onDone is the sweeping dismiss lambda.
                Text(ShareCardText.done(spanish),
                    Modifier.heightIn(min = 48.dp).fgPressable(onClick = onDone).padding(12.dp)
                        .testTag("share-composer-done"),
                    color = p.toolbarAccent, style = FgType.label15Bold)
            }

            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Preview: the rendered card at the format's aspect ratio.
                val preview0 = preview.value
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    if (preview0 != null) {
                        // Width over height sets the preview's aspect ratio. A 1080 by 1920
                        // format, for instance, gives 0.5625, a tall 9:16 frame.
                        val ratio = format.value.widthPt.toFloat() / format.value.heightPt
                        Image(
                            bitmap = preview0.first.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier
                                .widthIn(max = 300.dp).fillMaxWidth()
                                .aspectRatio(ratio).clip(RoundedCornerShape(8.dp))
                                .border(0.5.dp, p.rule, RoundedCornerShape(8.dp))
                                .testTag("share-card-preview")
                                .semantics {
                                    // The spoken description joins the preview label with the
                                    // content's summary evaluated at the current time, because the
                                    // image itself carries no content description.
                                    contentDescription = ShareCardText.preview(spanish) +
                                        content.spokenSummary(now())
                                },
                        )
                    }
                }
                if (loadingFlyer.value) {
                    Text(ShareCardText.loading(spanish), color = p.muted, style = FgType.body13)
                }
                // Shown only once a preview exists. The format check lets the message differ
                // between the story format and the others.
                if (preview0 != null && !preview0.second.fits) {
                    Text(ShareCardText.tooLong(spanish, format.value == ShareCardFormat.STORY),
                        Modifier.testTag("share-card-too-long"),
                        color = p.ink, style = FgType.body13)
                }

                Segments(ShareCardText.style(spanish), ShareCardDesign.entries,
                    design.value, { it.label(spanish) }, "share-style") {
                    // Choosing a design also resets appearance to that design's default, dropping
                    // any appearance the user picked by hand.
                    design.value = it
                    appearance.value = it.defaultAppearance()
                }
                Segments(ShareCardText.format(spanish), ShareCardFormat.entries,
                    format.value, { it.label(spanish) }, "share-format") { format.value = it }
                // No appearance picker for the liquid design on the
                // holographic background.
                if (!(design.value == ShareCardDesign.LIQUID &&
                        background.value == ShareCardBackground.HOLOGRAPHIC)) {
                    Segments(ShareCardText.appearance(spanish), ShareCardAppearance.entries,
                        appearance.value, { it.label(spanish) }, "share-appearance") { appearance.value = it }
                }
                // The text design hides the background picker, but the background state is kept
                // and still passed into every request.
                if (design.value != ShareCardDesign.TEXT) {
                    Segments(ShareCardText.background(spanish), ShareCardBackground.entries,
                        background.value, { it.label(spanish) }, "share-background") {
                        background.value = it
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Chip(ShareCardText.colors(spanish, ShareColorway.at(colorway.intValue).label(spanish)),
                        on = false, "share-colors") {
                        // Cycles through the catalog with wraparound. With five colorways, index 4
                        // advances to (4 + 1) % 5 = 0.
                        colorway.intValue = (colorway.intValue + 1) % ShareColorway.catalog.size
                    }
                    if (flyer.value != null) {
                        // The artwork toggle appears only after a poster has loaded.
                        // artworkEnabled starts true, so a loaded poster is used until the user
                        // turns it off.
                        Chip(ShareCardText.artwork(spanish, artworkEnabled.value),
                            on = artworkEnabled.value, "share-artwork") {
                            artworkEnabled.value = !artworkEnabled.value
                        }
                    }
                }
                if (flyer.value != null && artworkEnabled.value &&
                    design.value != ShareCardDesign.TEXT) {
                    Text(ShareCardText.posterNote(spanish), color = p.muted, style = FgType.body13)
                }
                if (format.value == ShareCardFormat.STORY && design.value != ShareCardDesign.LIQUID) {
                    Text(ShareCardText.storyNote(spanish), color = p.muted, style = FgType.body13)
                }

                Action(ShareCardText.copyLink(spanish, copied.value), primary = false,
                    enabled = true, tag = "share-copy-link") {
                    // The clip is labeled with the shown title and carries only the URL. copied
                    // stays true afterwards, so the button label keeps reflecting the copy.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText(content.shownTitle, content.url))
                    copied.value = true
                }
                Action(ShareCardText.shareLink(spanish), primary = false,
                    enabled = true, tag = "share-link") {
                    // A plain-text ACTION_SEND of the URL wrapped in a chooser, titled with the
                    // same share-link label as the button.
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, content.url)
                    }
                    launch(context, Intent.createChooser(intent, ShareCardText.shareLink(spanish)), spanish)
                }
                // Export needs a rendered preview whose plan fits, a finished poster load and no
                // export already running. Requiring !exporting is what blocks a second tap while a
                // PNG is being made.
                val exportable = preview0 != null && preview0.second.fits &&
                    !loadingFlyer.value && !exporting.value
                Action(
                    label = ShareCardText.shareImage(spanish),
                    primary = true,
                    enabled = exportable,
                    tag = "share-card-export",
                ) {
                    // Set before the coroutine starts so the button disables in the same frame as
                    // the tap.
                    exporting.value = true
                    scope.launch {
                        // The request is rebuilt from the state at this moment with a fresh now(),
                        // rather than reusing the preview's request.
                        val request = shareRequest(content, design, format, appearance,
                            colorway, flyer, artworkEnabled, background, now())
                        val bytes = withContext(Dispatchers.Default) {
                            ShareCardExporter.exportPng(request, fonts)
                        }
                        if (bytes == null) {
                            // Rendering reported an overflow.
                            failed.value = true
                        } else {
                            // A successful render clears any earlier failure message before the
                            // PNG is handed to exportShareCard along with whether a poster was
                            // included.
                            failed.value = false
                            exportShareCard(context, bytes, content, now(), request.format,
                                request.flyer != null, spanish)
                        }
                        // Reached after either branch, re-enabling the button once this attempt is
                        // finished.
                        exporting.value = false
                    }
                }
                if (failed.value) {
                    Text(ShareCardText.failed(spanish), Modifier.testTag("share-card-failed"),
                        color = p.accent, style = FgType.body13)
                }
                // Keeps at least 24 dp of space under the last control at the end of the scroll.
                Box(Modifier.heightIn(min = 24.dp))
            }
        }
    }
}

/**
 * Reads every state holder's current value at call time and freezes them into one request. Both
 * the preview effect and the export path call it, so the two always build requests from the same
 * fields.
 */
internal fun shareRequest(
    content: ShareCardContent,
    design: MutableState<ShareCardDesign>,
    format: MutableState<ShareCardFormat>,
    appearance: MutableState<ShareCardAppearance>,
    colorway: MutableIntState,
    flyer: MutableState<Bitmap?>,
    artworkEnabled: MutableState<Boolean>,
    background: MutableState<ShareCardBackground>,
    now: Instant,
): ShareCardRequest = ShareCardRequest(
    content = content,
    design = design.value,
    format = format.value,
    appearance = appearance.value,
    colorway = colorway.intValue,
    flyer = flyer.value,
    now = now,
    artworkEnabled = artworkEnabled.value,
    background = background.value,
)

@Composable
private fun <T> Segments(
    label: String,
    options: List<T>,
    selected: T,
    labelOf: (T) -> String,
    tag: String,
    onSelect: (T) -> Unit,
) {
    // Each option gets an equal-weight cell with a 44 dp minimum height, and the selected cell is
    // drawn with the thumb color on the track.
    val p = FgTheme.palette
    // Segmented control with radio-button semantics, not just the
    // visual selection.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = p.muted, style = FgType.caption12Bold)
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(p.segmentTrack)
                .padding(2.dp),
        ) {
            for (option in options) {
                // Selection is decided by equality with selected, so options must compare equal to
                // the value held in state.
                val sel = option == selected
                Box(
                    Modifier.weight(1f).heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (sel) p.segmentThumb else p.segmentTrack)
                        .selectable(selected = sel, role = Role.RadioButton) { onSelect(option) }
                        .testTag("$tag-${labelOf(option)}"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(labelOf(option), color = p.segmentLabel, style = FgType.label13Bold,
                        textAlign = TextAlign.Center)
                }
            }
        }
    }
}

@Composable
private fun Chip(label: String, on: Boolean, tag: String, onClick: () -> Unit) {
    // A pill button whose fill switches to the accent wash while on is true. The label color stays
    // the same in both states.
    val p = FgTheme.palette
    Box(
        Modifier.heightIn(min = 44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(if (on) p.accentWash else p.segmentTrack)
            .fgPressable(onClick = onClick)
            .padding(horizontal = 14.dp)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = p.ink, style = FgType.label13Bold)
    }
}

@Composable
private fun Action(label: String, primary: Boolean, enabled: Boolean, tag: String, onClick: () -> Unit) {
    // Only primary actions change fill with enabled, using muted when disabled. Secondary actions
    // always use the action fill, and enabled is enforced only through fgPressable.
    val p = FgTheme.palette
    Box(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (primary) (if (enabled) p.accent else p.muted) else p.action)
            .fgPressable(enabled = enabled, onClick = onClick)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // Foreground pairs with the fill that lands under it.
        Text(label, color = if (primary) p.onAccent else p.ink, style = FgType.label15Bold)
    }
}
