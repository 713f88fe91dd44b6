package com.ixlevo

/**
 * Read-only seam onto the Extras entitlement. [None] always reports the unwired snapshot.
 */
fun interface FollowAccessSource {
    fun snapshot(): FollowAccessSnapshot

    companion object {
        /**
         * Ignores all state, so its snapshot always resolves to RESOLVING.
         */
        val None: FollowAccessSource = FollowAccessSource { FollowAccessSnapshot.Unwired }
    }
}
