package com.ixlevo

/** The resolved, UI-facing Extras states for follows. */
enum class FollowExtrasState(val raw: String) {
    /** The entitlement has not been resolved yet. */
    RESOLVING("resolving"),

    /** The entitlement is verified active. */
    ACTIVE("active"),

    /** Extras is effectively active without verified access. */
    BETA_PREVIEW("betaPreview"),

    /** Never verified and not effectively active. */
    INACTIVE("inactive"),

    /** Verified access existed before but is no longer active. */
    LAPSED("lapsed"),

    /** Restoring the entitlement failed. */
    RESTORE_FAILED("restoreFailed");

    /** Whether this state grants follow Extras: only ACTIVE and BETA_PREVIEW do. */
    val allowsFollowExtras: Boolean
        get() = this == ACTIVE || this == BETA_PREVIEW

    companion object {
        /** Resolve a state snapshot into the Extras state the UI reads. */
        fun resolve(
            resolved: Boolean,
            verifiedActive: Boolean,
            effectiveActive: Boolean,
            hadVerifiedAccess: Boolean,
            restoreFailed: Boolean,
        ): FollowExtrasState = when {
            // Order is the rule: unresolved beats everything and verified beats effective. A
            // failed restore outranks a lapse, so a lapsed user whose restore failed sees
            // RESTORE_FAILED.
            !resolved -> RESOLVING
            verifiedActive -> ACTIVE
            // Reached even when restoreFailed is set, since effective access wins.
            effectiveActive -> BETA_PREVIEW // beta preview has no verified access
            restoreFailed -> RESTORE_FAILED
            hadVerifiedAccess -> LAPSED
            else -> INACTIVE
        }
    }
}
