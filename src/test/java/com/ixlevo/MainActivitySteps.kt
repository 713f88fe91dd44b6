package com.ixlevo

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import java.time.Instant
import org.robolectric.Shadows.shadowOf

// Steps that several MainActivity tests take on the way to what they check.

// Test-only Extras: Play is not there to sell them, so billing is stopped and the runtime is
// handed a verified grant, as after a purchase. Call on the main thread.
fun grantTestExtras(activity: Activity) {
    val auth = AuthAndroidRuntime.get(activity)
    auth.detachBilling(activity)
    val grant = EntitlementGrant(EntitlementKind.PERSONAL, Instant.now().plusSeconds(86_400))
    val paid = BillingNativeState(access = BillingSnapshot(resolved = true, grants = listOf(grant), hadVerifiedAccess = true))
    AuthAndroidController::class.java.getDeclaredField("billingState").apply { isAccessible = true }.set(auth, paid)
    AuthAndroidController::class.java.getDeclaredMethod("publish").apply { isAccessible = true }.invoke(auth)
}

// Precise location allowed, with a fresh fix at the night market (36.7573, -119.8012).
fun locateAtTheNightMarket(activity: Activity) {
    shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
    shadowOf(activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(
        LocationManager.GPS_PROVIDER,
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 36.7573
            longitude = -119.8012
            accuracy = 20f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    )
}

// With Extras, tomorrow's Poetry Open Mic opened from the date strip.
fun AndroidComposeTestRule<*, MainActivity>.openTheOpenMicWithExtras() {
    waitUntil(10_000) { onAllNodesWithTag(FgTags.day(1)).fetchSemanticsNodes().isNotEmpty() }
    runOnUiThread { grantTestExtras(activity) }
    onNodeWithTag(FgTags.day(1)).performClick()
    waitUntil(10_000) { onAllNodesWithText("Poetry Open Mic").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText("Poetry Open Mic").performClick()
}

// Confirms the open exclusion sheet and closes the details; the event [id] leaves the list.
fun AndroidComposeTestRule<*, MainActivity>.confirmExclusionAndClose(id: String) {
    waitUntil(10_000) { onAllNodesWithTag("confirm-exclusion").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("confirm-exclusion").performScrollTo().performClick()
    waitUntil(5_000) { onAllNodesWithTag("confirm-exclusion").fetchSemanticsNodes().isEmpty() }
    onNodeWithTag(FgTags.DETAIL_DONE).performClick()
    waitUntil(5_000) { onAllNodesWithTag(FgTags.event(id)).fetchSemanticsNodes().isEmpty() }
}

// On the Hidden and muted page, the first unmute button.
fun AndroidComposeTestRule<*, MainActivity>.unmuteFirstHidden() {
    val unmute = SemanticsMatcher("an unmute button") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("unmute-") == true
    }
    waitUntil(10_000) { onAllNodesWithTag("hidden-muted-page").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("hidden-muted-page").performScrollToNode(unmute)
    onNode(unmute).performClick()
}
