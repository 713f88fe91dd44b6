package com.ixlevo

import android.app.Activity
import java.time.Instant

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
