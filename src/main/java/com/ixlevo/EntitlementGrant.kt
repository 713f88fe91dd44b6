package com.ixlevo

import java.time.Instant

/** One entitlement fact with an explicit `validUntil`. */
data class EntitlementGrant(
    val kind: EntitlementKind,
    val validUntil: Instant,
    val revoked: Boolean = false,
) {
    /**
     * A grant whose validUntil equals now is already inactive.
     */
    fun active(now: Instant): Boolean = !revoked && validUntil > now
}
