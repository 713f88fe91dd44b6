/*
 * Holds the Android auth state as one immutable value, combining account, billing and entitlement
 * snapshots with flow flags and any last failure or deletion receipt.
 */
package com.ixlevo

data class AuthAndroidState(
    val account: AuthSnapshot = AuthSnapshot(),
    val billing: BillingNativeState = BillingNativeState(),
    val extras: EntitlementSnapshot =
        EntitlementSnapshot(EntitlementFollowState.RESOLVING, false, false),
    val configured: Boolean = false,
    val browserPending: Boolean = false,
    val deleteReady: Boolean = false,
    val failure: AuthFailure? = null,
    val deletion: AuthDeleteReceipt? = null,
    val previewEnabled: Boolean = false,
    val identity: AuthIdentity = AuthIdentity(null, 0L)
)
