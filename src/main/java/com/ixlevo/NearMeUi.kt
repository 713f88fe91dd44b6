package com.ixlevo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * The handle the root holds for the whole app: the platform LocationManager, the system prompt for
 * fine and coarse location, the lifecycle (started while the activity is), and the locating
 * timeout.
 */
@Composable
fun rememberNearMe(): NearMeHandle {
    val context = LocalContext.current
    val nearMe = remember { NearMeHandle(context, enabled = false, showFarther = false) }
    val prompt = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // After a refusal the system asks again only while it still wants a rationale shown.
        val activity = context.activity()
        nearMe.onPermissionResult(
            activity?.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ?: true,
        )
    }
    nearMe.launchPermission = {
        prompt.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, nearMe) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> nearMe.setStarted(true)
                Lifecycle.Event.ON_STOP -> nearMe.setStarted(false)
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        NearMeDisposableEffect(owner, observer, nearMe)
    }
    // Restarts with each new wait for a fix; a fix or a stop ends locating and cancels it.
    val waiting = nearMe.tracking && nearMe.state.locating
    LaunchedEffect(nearMe, waiting) {
        if (!waiting) return@LaunchedEffect
        delay(NearMeRules.LOCATING_TIMEOUT_MILLIS)
        nearMe.onTimeout()
    }
    return nearMe
}

private tailrec fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

// The consent sheet's answer: true goes on to the system prompt, false leaves it off.
internal fun nearMeDialogAnswer(nearMe: NearMeHandle, granted: Boolean) = nearMe.onExplained(granted)

/** The explanation shown before the system prompt, while the handle is explaining. */
@Composable
fun NearMeConsentSheet(nearMe: NearMeHandle, spanish: Boolean) {
    if (!nearMe.explaining) return
    val answer = remember(nearMe) { NearMeDialogAnswerFunction(nearMe) }
    val p = FgTheme.palette
    BackHandler { answer(false) }
    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(p.sheetScrim)
                .pointerInput(answer, ConsentSheetTapHandler(answer)),
        )
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fgBlockTouchesBelow()
                .background(p.background, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    NearMeText.rationaleTitle(spanish),
                    Modifier.weight(1f).semantics { heading() }.testTag(FgTags.PROXIMITY_CONSENT_TITLE),
                    color = p.ink,
                    style = FgType.sheetTitle,
                )
                Text(
                    NearMeUiText.done(spanish),
                    Modifier
                        .heightIn(min = 44.dp)
                        .fgPressable({ answer(false) }, role = Role.Button)
                        .padding(horizontal = 8.dp, vertical = 12.dp)
                        .testTag(FgTags.PROXIMITY_DONE),
                    color = p.accent,
                    style = FgType.label15Bold,
                )
            }
            for (line in listOf(
                NearMeText.rationaleBody(spanish),
                NearMeText.rationaleWhile(spanish),
                NearMeText.rationalePrecise(spanish),
                NearMeText.rationalePrivacy(spanish),
            )) {
                Text(line, color = p.secondaryInk, style = FgType.body15)
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .background(p.accent, FgPillShape)
                    .fgPressable({ answer(true) }, role = Role.Button)
                    .testTag(FgTags.PROXIMITY_ENABLE),
                contentAlignment = Alignment.Center,
            ) {
                Text(NearMeText.rationaleContinue(spanish), color = p.onAccent, style = FgType.label15Bold)
            }
            LaceActionButton(
                NearMeText.rationaleNotNow(spanish),
                { answer(false) },
                LaceButtonVariant.Secondary,
                Modifier.fillMaxWidth().testTag(FgTags.PROXIMITY_CANCEL),
            )
        }
    }
}

/** The near-me notice above a screen that is not a lazy list (the market tab). */
@Composable
fun NearMeStatusNotice(nearMe: NearMeHandle, spanish: Boolean) {
    if (!nearMe.hasNotice()) return
    NearMeNotice(nearMe, spanish, Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp))
}

/** The near-me notice as a list item; no item while there is nothing to say. */
fun LazyListScope.nearMeNotices(nearMe: NearMeHandle, spanish: Boolean) {
    if (!nearMe.hasNotice()) return
    item(key = "near-me-notice") {
        NearMeNotice(nearMe, spanish, Modifier.padding(top = 12.dp))
    }
}

private fun NearMeHandle.hasNotice(): Boolean =
    (state.enabled && state.locating) || state.problem != null

@Composable
private fun NearMeNotice(nearMe: NearMeHandle, spanish: Boolean, modifier: Modifier) {
    val p = FgTheme.palette
    val context = LocalContext.current
    val state = nearMe.state
    val problem = state.problem
    SectionNoticeBox(
        modifier.testTag(if (problem == null) FgTags.PROXIMITY_LOCATING else FgTags.PROXIMITY_PROBLEM),
    ) {
        Text(
            if (problem == null) NearMeText.locating(spanish) else NearMeText.problem(problem, spanish),
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = p.ink,
            style = FgType.body14,
        )
        // Only what Settings can change gets a way there; a plain refusal is asked again by the
        // toggle.
        when (problem) {
            NearMeProblem.DENIED_PERMANENTLY, NearMeProblem.APPROXIMATE -> SectionNoticeButton(
                NearMeText.openAppSettings(spanish),
                onClick = {
                    val app = Uri.fromParts("package", context.packageName, null)
                    launch(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app), spanish)
                },
            )
            NearMeProblem.SERVICES_OFF -> SectionNoticeButton(
                NearMeText.openLocationSettings(spanish),
                onClick = { launch(context, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), spanish) },
            )
            else -> Unit
        }
    }
}

/**
 * The end of a measured list: the empty copy when nothing is within the mile, then the line
 * that shows or hides the farther rows. Nothing while the list is not measured.
 */
fun LazyListScope.nearMeListEnd(nearMe: NearMeHandle, rows: NearMeRows<*>, spanish: Boolean, emptyCopy: String) {
    if (!rows.filtering) return
    if (rows.nearCount == 0) {
        item(key = "near-me-empty") {
            Text(
                emptyCopy,
                Modifier.fillMaxWidth().padding(vertical = 18.dp).testTag(FgTags.NEARBY_EMPTY),
                color = FgTheme.palette.secondaryInk,
                style = FgType.body15,
            )
        }
    }
    val withheld = rows.total - rows.nearCount
    if (withheld > 0) {
        item(key = "near-me-farther") {
            Text(
                NearMeText.fartherLine(withheld, nearMe.showFarther, spanish),
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .fgPressable({ nearMe.showFarther = !nearMe.showFarther }, role = Role.Button)
                    .padding(vertical = 12.dp)
                    .testTag(FgTags.NEARBY_FARTHER),
                color = FgTheme.palette.accent,
                style = FgType.label14Bold,
            )
        }
    }
}

// A row outside the mile, kept in the list, fades as the market's farther rows do.
fun Modifier.nearMeDimmed(dimmed: Boolean): Modifier = alpha(if (dimmed) 0.6f else 1f)
