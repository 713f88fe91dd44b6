/*
 * Derives an EntitlementSnapshot from one observation: grants active at now, or a same-account
 * Founders lease, make access current, the first matching case sets the follow state, and both
 * flags stay false until resolved.
 */
package com.ixlevo

import java.time.Instant

/** Pure access rules for entitlements. No Play or backend call is made
 * here; callers pass one observation at a time. */
object EntitlementAccess {
    fun resolve(
        now: Instant,
        resolved: Boolean,
        grants: List<EntitlementGrant> = emptyList(),
        accountId: String? = null,
        founders: EntitlementFoundersLease? = null,
        betaBuild: Boolean = false,
        previewEnabled: Boolean = false,
        hadVerifiedAccess: Boolean = false,
        restoreFailed: Boolean = false,
    ): EntitlementSnapshot {
        val target = grants.filter { it.active(now) }
        val liveFounders = target.any { it.kind == EntitlementKind.FOUNDER }
        // A live FOUNDER grant or a valid lease counts; a null lease or another account leaves
        // only the grants.
        val cachedFoundersActive = liveFounders || founders?.active(accountId, now) == true
        val current = target.isNotEmpty() || cachedFoundersActive
        return EntitlementSnapshot(
            followState = when {
                // Unresolved wins even over active grants; beta preview outranks restore failure,
                // which outranks lapse.
                !resolved -> EntitlementFollowState.RESOLVING
                current -> EntitlementFollowState.ACTIVE
                betaBuild && previewEnabled -> EntitlementFollowState.BETA_PREVIEW
                restoreFailed -> EntitlementFollowState.RESTORE_FAILED
                hadVerifiedAccess -> EntitlementFollowState.LAPSED
                else -> EntitlementFollowState.INACTIVE
            },
            hasBusinessTools = resolved && target.any { it.kind == EntitlementKind.BUSINESS },
            hasFoundingSupport = resolved && cachedFoundersActive,
        )
    }
}
