package com.ixlevo

/**
 * Adapts entitlement inputs to the Follow key's access interface. It has
 * no server or Play dependency.
 */
class EntitlementFollowAccess(private val read: () -> EntitlementFollowInputs) : FollowAccessSource {
    override fun snapshot(): FollowAccessSnapshot {
        // read runs once per snapshot, so every field comes from one observation.
        val input = read()
        val resolved = input.resolved
        // Only ACTIVE counts as global Follow; BETA_PREVIEW still permits contact through
        // allowsFollowExtras.
        val active = input.resolved && input.extras.followState == EntitlementFollowState.ACTIVE
        return FollowAccessSnapshot(
            wired = true,
            resolved = resolved,
            verifiedActive = active,
            effectiveActive = input.resolved && input.extras.allowsFollowExtras,
            hadVerifiedAccess = input.hadVerifiedAccess,
            restoreFailed = input.restoreFailed,
        )
    }
}
