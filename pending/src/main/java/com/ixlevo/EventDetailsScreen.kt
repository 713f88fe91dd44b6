package com.ixlevo

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import java.time.Instant

/**
 * Only the top corners are rounded, as the sheet meets the bottom edge.
 */
private val SheetShape = FgContinuousShape(38.dp, corners = setOf(FgCorner.TopStart, FgCorner.TopEnd))

private val CardShape = FgContinuousShape(12.dp)

private val CapsuleShape = RoundedCornerShape(50)

private val ClosingShape = FgContinuousShape(4.dp)

private val EaseOut = CubicBezierEasing(0f, 0f, .58f, 1f)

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
    val reduce = fgReduceMotion()
    val title = event.title.text(spanish)
    // Read once and shared by the background and the list padding.
    val bottomInset = WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom).asPaddingValues().calculateBottomPadding()
    // Whether the sheet has already been shown; survives recreation so the
    // scrim does not fade in again.
    val didIntro = rememberSaveable { mutableStateOf(false) }
    // Keyed on the event and day, so the share composer closes when either changes.
    var showShareComposer by remember(event.id, day) { mutableStateOf(false) }
    // Starts at 1 when the sheet was already shown or motion is reduced, so only the first show
    // fades in.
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
    // A plain array instead of state, so writing it from the layout callback never triggers
    // recomposition. NaN means no position yet, so the first layout sets no direction.
    val lastY = remember {
        floatArrayOf(Float.NaN)
    }

    // Fades the scrim in once shown and out while leaving. With reduced motion
    // the scrim snaps to its target.
    LaunchedEffect(leaving) {
        // Set on the first run, so a recreated screen starts the scrim at full alpha.
        didIntro.value = true
        // A change of leaving restarts this effect and cancels any fade still running, so the
        // scrim reverses from its current alpha.
        val target = if (leaving) 0f else 1f
        if (reduce) {
            enterAlpha.snapTo(target)
        } else {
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
                if (!previous.isNaN()) {
                    when {
                        // Moves within half a pixel change nothing, so sub-pixel jitter never
                        // flips the direction.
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
        // Insets cover only the top and sides; the bottom is left to the background and list
        // padding.
        Box(Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
            contentAlignment = Alignment.TopCenter,) {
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
            // Keyed on the event id, so another event opens scrolled to the top, while the same
            // event keeps its scroll across recreation.
            val listState = rememberSaveable(event.id, saver = LazyListState.Saver) { LazyListState() }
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
                eventDetailsContent(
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
                    this,
                )
            }
            }
        }
    }

    // Drawn outside the sheet box. It gets a clock lambda rather than the now parameter.
    if (showShareComposer) {
        ShareCardComposerDialog(
            event,
            day,
            spanish,
            { AppClock.now() },
        ) { showShareComposer = false }
    }

}
