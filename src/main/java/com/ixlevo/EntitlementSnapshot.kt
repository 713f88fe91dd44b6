/*
 * Resolved entitlement result; follow extras are allowed in ACTIVE state or beta preview.
 */
package com.ixlevo

data class EntitlementSnapshot(
    val followState: EntitlementFollowState,
    val hasBusinessTools: Boolean,
    val hasFoundingSupport: Boolean,
) {
    val allowsFollowExtras: Boolean
        get() = followState == EntitlementFollowState.ACTIVE || followState == EntitlementFollowState.BETA_PREVIEW
}
