/*
 * Draws a tool strip of round buttons whose sizes scale with the system font scale, with an
 * optional status line beneath it. `toolButtonMetrics` turns the current font scale into button
 * side, gap, stroke and icon values, and every button reads from that one result. When the map is
 * open, the row shows only a close control. Otherwise it shows the map, plan and near-me buttons.
 * At accessibility text sizes, `toolRowLine` condenses the active plan and near-me states into a
 * line of text whose trailing link calls the same toggle as the matching button. Focus is moved
 * programmatically, and only while explore-by-touch is on.
 */
package com.ixlevo

import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * A 50 percent corner radius makes both ends fully round at any pill height.
 */
private val Pill = RoundedCornerShape(50)

/**
 * Button side grows with the font scale; below 1.5x the active states are
 * shown as labelled pills.
 */
fun toolButtonMetrics(fontScale: Float): ToolButtonMetrics {
    // Thresholds are checked from largest to smallest and the first match wins. For example, a
    // font scale of 2.0 misses 2.3529413 but meets 1.9411764, giving a 52 dp side, while any scale
    // below 1.5 falls through to 44.
    val side = when {
        fontScale >= 3.1176472f -> 60
        fontScale >= 2.764706f -> 58
        fontScale >= 2.3529413f -> 55
        fontScale >= 1.9411764f -> 52
        fontScale >= 1.5f -> 48
        else -> 44
    }
    // The 1.5 cut-off matches the last side threshold, so the wider gap and thicker stroke start
    // together with the 48 dp side.
    val large = fontScale >= 1.5f
    // The fourth argument is 45 percent of the side, rounded, so 44 gives 20 and 60 gives 27. The
    // last argument is true only below 1.5, so pills appear only at the smaller sizes.
    return ToolButtonMetrics(
        side.dp,
        if (large) 12.dp else 10.dp,
        if (large) 2.dp else 1.5.dp,
        (side * 0.45f).roundToInt(),
        !large,
    )
}

/**
 * Status line shown under the icon row at large text sizes, or null when
 * neither the plan nor near-me is active.
 */
internal fun toolRowLine(plan: PlanButtonState, nearMe: NearMeState, spanish: Boolean): ToolRowLine? {
    // Only the three "on" plan states produce a name. Off and hidden states yield null and drop
    // out of `names`.
    val planName = when (plan) {
        PlanButtonState.ON_TONIGHT -> ToolRowText.planningTonight(spanish)
        PlanButtonState.ON_TOMORROW -> ToolRowText.planningTomorrow(spanish)
        PlanButtonState.ON_DAY -> ToolRowText.calendarView(spanish)
        else -> null
    }
    // Locating counts only while near-me is enabled, so a stale locating flag on a disabled state
    // is ignored.
    val locating = nearMe.enabled && nearMe.locating
    val nearOn = nearMe.enabled && !nearMe.locating
    val names = listOfNotNull(
        planName,
        when {
            locating -> NearMeText.buttonLocating(spanish)
            nearOn -> NearMeText.buttonOn(spanish)
            else -> null
        },
    )
    // With nothing active, there is no status line, and `ToolRow` draws no spacer either.
    if (names.isEmpty()) return null
    // When both a plan and near-me are active, both names are listed with no off link. The status
    // line then has no click action, because a single press could not tell which to turn off.
    if (names.size > 1) return ToolRowLine(names, null, null)
    // A single active plan gets a return link whose words depend on the state: tonight offers the
    // back-to-now text, while tomorrow and day offer back-to-list. Pressing it calls the plan
    // toggle.
    if (planName != null) {
        return ToolRowLine(
            names,
            if (plan == PlanButtonState.ON_TONIGHT) ToolRowText.backToNow(spanish)
            else ToolRowText.backToList(spanish),
            ToolRowOff.PLAN,
        )
    }
    // While location is still resolving, only the locating name is shown, and no off link is
    // offered.
    if (locating) return ToolRowLine(names, null, null)
    // Near-me alone and settled replaces its own button name with the within-you text and offers a
    // turn-off link that calls `nearMe.toggle`.
    return ToolRowLine(
        listOf(ToolRowText.withinYou(spanish)),
        ToolRowText.turnOff(spanish),
        ToolRowOff.NEAR_ME,
    )
}

/**
 * Tool strip. At large text sizes the icon row stays as it is and the active
 * state names move to a status line below it.
 */
@Composable
fun ToolRow(
    mapOpen: Boolean,
    plan: PlanButtonState,
    nearMe: NearMeHandle,
    spanish: Boolean,
    onToggleMap: () -> Unit,
    onTogglePlan: () -> Unit,
    modifier: Modifier = Modifier,
    requestFocus: Boolean = false,
    onFocusRequested: () -> Unit = {},
) {
    val metrics = toolButtonMetrics(LocalDensity.current.fontScale)
    val accessibilitySize = fgAccessibilitySize()
    val touchExploration = rememberTouchExploration()
    // One requester is kept across recompositions so the effect below can target the first control
    // in the row.
    val focus = remember { FocusRequester() }
    if (requestFocus) {
        // Keyed on `mapOpen`, so while `requestFocus` stays true, each switch between the open and
        // closed map reruns the focus move onto whichever control is now first.
        LaunchedEffect(mapOpen) {
            if (!touchExploration) {
                // Without explore-by-touch, the request is acknowledged at once without moving
                // focus, so the caller can clear its flag either way.
                onFocusRequested()
                return@LaunchedEffect
            }
            // Wait before moving accessibility focus to the first control.
            delay(350)
            // `requestFocus` throws if the requester is not attached to a node. `runCatching`
            // keeps that from ending the effect, so `onFocusRequested` still runs.
            runCatching { focus.requestFocus() }
            onFocusRequested()
        }
    }
    // Only the first control gets this modifier: the close button when the map is open, the map
    // circle otherwise. Under explore-by-touch, it is also marked focusable so the request can
    // land.
    val focusModifier = Modifier
        .focusRequester(focus)
        .then(
            if (touchExploration) Modifier.focusProperties { canFocus = true }
            else Modifier,
        )

    Column(modifier.fillMaxWidth()) {
        // Horizontal scrolling lets the enlarged buttons and pills overflow the screen width
        // instead of being squeezed.
        Row(
            Modifier.fillMaxWidth()
                .testTag("event-actions")
                .horizontalScroll(rememberScrollState())
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(metrics.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (mapOpen) {
                MapCloseButton(metrics, spanish, focusModifier, onToggleMap)
            } else {
                ToolCircle(
                    metrics,
                    filled = false,
                    tag = "day-map",
                    modifier = focusModifier,
                    onClick = onToggleMap,
                    semantics = { contentDescription = ToolRowText.mapClosed(spanish) },
                ) { ToolIcon(FgIcons.map, FgTheme.palette.accent, metrics) }
                // The plan and near-me buttons exist only while the map is closed. The close
                // control alone replaces the whole row.
                PlanButton(metrics, plan, spanish, onTogglePlan)
                ToolRowNearMeButton(nearMe, spanish, metrics)
            }
        }
        // The status line is shown only at accessibility text size and with the map closed, and
        // only when `toolRowLine` returns a line.
        if (accessibilitySize && !mapOpen) {
            toolRowLine(plan, nearMe.state, spanish)?.let { line ->
                Spacer(Modifier.height(8.dp))
                // The line's off target is mapped to the matching toggle, so the link does exactly
                // what the corresponding button would. A null target leaves the line without a
                // press action.
                ToolRowStatusLine(
                    line,
                    when (line.off) {
                        null -> null
                        ToolRowOff.PLAN -> onTogglePlan
                        ToolRowOff.NEAR_ME -> nearMe::toggle
                    },
                )
            }
        }
    }
}

/**
 * Whether explore-by-touch is on; programmatic accessibility focus is only
 * requested in that case.
 */
@Composable
private fun rememberTouchExploration(): Boolean {
    val context = LocalContext.current
    // The service lookup is repeated only when the context changes. A null manager makes touch
    // exploration read as off.
    val manager = remember(context) {
        context.getSystemService(AccessibilityManager::class.java)
    }
    val enabled = remember(manager) {
        // The state is seeded from the manager's current setting, so the first frame is correct
        // before any listener callback arrives.
        mutableStateOf(manager?.isTouchExplorationEnabled == true)
    }
    // The listener keeps the state in step with system changes. It is removed when the composable
    // leaves or the manager changes, so no stale listener keeps writing to an old state.
    DisposableEffect(manager) {
        val listener = AccessibilityManager
            .TouchExplorationStateChangeListener { enabled.value = it }
        manager?.addTouchExplorationStateChangeListener(listener)
        onDispose { manager?.removeTouchExplorationStateChangeListener(listener) }
    }
    return enabled.value
}

/**
 * Sizes an icon by multiplying its base width and height, 24 by 24 unless given, by
 * `metrics.iconScale`, and draws it with no content description because every caller sets its own
 * semantics.
 */
@Composable
private fun ToolIcon(
    id: Int,
    tint: Color,
    metrics: ToolButtonMetrics,
    baseWidth: Dp = 24.dp,
    baseHeight: Dp = 24.dp,
) = FgIcon(
    id,
    null,
    modifier = Modifier.size(
        width = baseWidth * metrics.iconScale,
        height = baseHeight * metrics.iconScale,
    ),
    tint = tint,
)

/**
 * Draws a circular button of side `metrics.side`. The accent outline is always drawn, and `filled`
 * adds an accent background to mark the on state. The `semantics` lambda is applied without
 * merging descendants, so callers decide what is announced.
 */
@Composable
private fun ToolCircle(
    metrics: ToolButtonMetrics,
    filled: Boolean,
    tag: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    semantics: SemanticsPropertyReceiver.() -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val palette = FgTheme.palette
    Box(
        modifier
            .size(metrics.side).testTag(tag)
            .fgPressable(onClick = onClick)
            .semantics(mergeDescendants = false, properties = semantics)
            .then(
                if (filled) Modifier.background(palette.accent, CircleShape)
                else Modifier,
            )
            .fgStroke(CircleShape, palette.accent, metrics.stroke, FgStroke.Centered),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Draws the labelled on state used when `metrics.pills` is true. The pill keeps the circle's
 * height and is never narrower than a circle, and it fills with accent so the icon and the
 * single-line, non-wrapping words use the on-accent colour.
 */
@Composable
private fun ToolPill(
    metrics: ToolButtonMetrics,
    tag: String,
    icon: Int,
    words: String,
    onClick: () -> Unit,
    semantics: SemanticsPropertyReceiver.() -> Unit,
) {
    val palette = FgTheme.palette
    Row(
        Modifier
            .height(metrics.side).widthIn(min = metrics.side).testTag(tag)
            .fgPressable(onClick = onClick)
            .semantics(mergeDescendants = false, properties = semantics)
            .background(palette.accent, Pill)
            .fgStroke(Pill, palette.accent, metrics.stroke, FgStroke.Centered)
            .padding(start = 12.dp, end = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ToolIcon(icon, palette.onAccent, metrics)
        Text(
            words,
            color = palette.onAccent,
            softWrap = false,
            maxLines = 1,
            style = FgType.label15Bold,
        )
    }
}

/**
 * Replaces the whole row while the map is open. The filled circle plus visible words form one
 * press target.
 */
@Composable
private fun MapCloseButton(
    metrics: ToolButtonMetrics,
    spanish: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val palette = FgTheme.palette
    val label = ToolRowText.closeMap(spanish)
    Row(
        modifier
            .testTag("map-fullscreen-done")
            .fgPressable(onClick = onClick)
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Button
            },
        horizontalArrangement = Arrangement.spacedBy(metrics.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(metrics.side)
                .background(palette.accent, CircleShape)
                .fgStroke(
                    CircleShape,
                    palette.accent,
                    metrics.stroke,
                    FgStroke.Centered,
                ),
            contentAlignment = Alignment.Center,
        ) {
            ToolIcon(FgIcons.map, palette.onAccent, metrics)
        }
        Text(
            ToolRowText.mapOpenWords(spanish),
            color = palette.accent,
            softWrap = false,
            maxLines = 1,
            style = FgType.label15Bold,
        )
    }
}

@Composable
private fun PlanButton(
    metrics: ToolButtonMetrics,
    state: PlanButtonState,
    spanish: Boolean,
    onClick: () -> Unit,
) {
    val palette = FgTheme.palette
    // Both tonight states share one test tag, and every other state, tomorrow, day or hidden, uses
    // the day tag.
    val tag = when (state) {
        PlanButtonState.ON_TONIGHT,
        PlanButtonState.OFF_TONIGHT,
        -> "plan-tonight"
        else -> "plan-day"
    }
    // The label is used only by the off circle. On states take their description from `planOn`
    // instead.
    val label = when (state) {
        PlanButtonState.OFF_TONIGHT -> ToolRowText.planTonight(spanish)
        PlanButtonState.OFF_TOMORROW -> ToolRowText.planTomorrow(spanish)
        else -> ToolRowText.calendarView(spanish)
    }
    when {
        // Hidden draws nothing, so the row simply loses that slot.
        state == PlanButtonState.HIDDEN -> Unit
        // The off plan icon is drawn wider, at 28 by 24, than the default square.
        !state.isOn -> ToolCircle(
            metrics,
            filled = false,
            tag = tag,
            onClick = onClick,
            semantics = { contentDescription = label },
        ) { ToolIcon(FgIcons.plan, palette.accent, metrics, 28.dp, 24.dp) }
        // The on state shows the undo icon either as a pill with fixed words or, at large sizes,
        // as a filled circle.
        metrics.pills -> ToolPill(
            metrics,
            tag,
            FgIcons.undo,
            "B2B",
            onClick,
            semantics = { contentDescription = ToolRowText.planOn(spanish) },
        )
        else -> ToolCircle(
            metrics,
            filled = true,
            tag = tag,
            onClick = onClick,
            semantics = { contentDescription = ToolRowText.planOn(spanish) },
        ) { ToolIcon(FgIcons.undo, palette.onAccent, metrics) }
    }
}

/**
 * Accessible name and state carry the whole meaning for TalkBack: whether
 * near-me is on, whether location is resolving, and whether pressing the
 * control turns it back off.
 */
@Composable
fun ToolRowNearMeButton(
    nearMe: NearMeHandle,
    spanish: Boolean,
    m: ToolButtonMetrics,
) {
    val palette = FgTheme.palette
    val state = nearMe.state
    val locating = state.enabled && state.locating
    val label = when {
        locating -> NearMeText.buttonLocating(spanish)
        state.enabled -> NearMeText.buttonOn(spanish)
        else -> NearMeText.buttonOff(spanish)
    }
    // When enabled, the description drops any trailing ellipsis from the label and appends the
    // turn-off words. For example, a locating label ending in "…" loses that character before the
    // suffix is added. The state description separately announces on or off.
    val accessibility: SemanticsPropertyReceiver.() -> Unit = {
        contentDescription = if (state.enabled) {
            label.removeSuffix("…") + NearMeText.turnOff(spanish)
        } else {
            label
        }
        stateDescription = if (state.enabled) {
            NearMeText.stateOn(spanish)
        } else {
            NearMeText.stateOff(spanish)
        }
    }
    val onClick = { nearMe.toggle() }
    when {
        // There are four visual cases: off as an outline; locating as a filled circle with a
        // spinner; on as a pill with fixed distance words at small sizes; and on as a filled
        // circle otherwise. All four share one tag and one semantics block.
        !state.enabled -> ToolCircle(
            m,
            filled = false,
            tag = "proximity-toggle",
            onClick = onClick,
            semantics = accessibility,
        ) { ToolIcon(FgIcons.location, palette.accent, m) }
        locating -> ToolCircle(
            m,
            filled = true,
            tag = "proximity-toggle",
            onClick = onClick,
            semantics = accessibility,
        ) {
            FgActivityIndicator(
                palette.onAccent,
                size = 20.dp,
            )
        }
        m.pills -> ToolPill(
            m,
            "proximity-toggle",
            FgIcons.locationFill,
            "1 mi",
            onClick,
            accessibility,
        )
        else -> ToolCircle(
            m,
            filled = true,
            tag = "proximity-toggle",
            onClick = onClick,
            semantics = accessibility,
        ) { ToolIcon(FgIcons.locationFill, palette.onAccent, m) }
    }
}

@Composable
private fun ToolRowStatusLine(line: ToolRowLine, onOff: (() -> Unit)?) {
    val palette = FgTheme.palette
    // Names are joined by muted separators, and the optional off words come last, after one more
    // separator, underlined in accent to read as a link.
    val annotated = buildAnnotatedString {
        line.names.forEachIndexed { index, name ->
            if (index > 0) {
                withStyle(SpanStyle(color = palette.muted)) {
                    append(" · ")
                }
            }
            withStyle(SpanStyle(color = palette.accent)) { append(name) }
        }
        line.offWords?.let { off ->
            withStyle(SpanStyle(color = palette.muted)) { append(" · ") }
            withStyle(
                SpanStyle(
                    color = palette.accent,
                    textDecoration = TextDecoration.Underline,
                )
            ) { append(off) }
        }
    }
    // The minimum height keeps a tappable target even when the text is short. The press action is
    // attached only when an off target exists.
    Box(
        Modifier.fillMaxWidth()
            .heightIn(min = 44.dp)
            .testTag("title-row-status")
            .then(
                onOff?.let { action -> Modifier.fgPressable(onClick = action) } ?: Modifier
            )
            .clearAndSetSemantics { contentDescription = line.spoken },
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            annotated,
            style = FgType.label15Bold,
        )
    }
}
