/*
 * Captures one reading of the Extras entitlement as six flags, and derives from them both the
 * follow state and the gate for hiding and muting venues.
 */
package com.ixlevo

/** Point-in-time read of the Extras entitlement. */
data class FollowAccessSnapshot(
    val wired: Boolean,
    val resolved: Boolean,
    val verifiedActive: Boolean,
    val effectiveActive: Boolean,
    val hadVerifiedAccess: Boolean,
    val restoreFailed: Boolean,
) {
    /**
     * Recomputed on every read and does not use wired; for example, resolved and effectiveActive
     * true with verifiedActive false resolves to BETA_PREVIEW.
     */
    val followState: FollowExtrasState
        get() = FollowExtrasState.resolve(
            resolved = resolved,
            verifiedActive = verifiedActive,
            effectiveActive = effectiveActive,
            hadVerifiedAccess = hadVerifiedAccess,
            restoreFailed = restoreFailed,
        )

    /** Hiding and muting venues needs a wired, resolved and effectively active entitlement. */
    val canHideAndMuteVenues: Boolean
        get() = wired && resolved && effectiveActive

    companion object {
        /**
         * With every flag false, followState resolves to RESOLVING and canHideAndMuteVenues is
         * false.
         */
        val Unwired = FollowAccessSnapshot(
            wired = false,
            resolved = false,
            verifiedActive = false,
            effectiveActive = false,
            hadVerifiedAccess = false,
            restoreFailed = false,
        )
    }
}
