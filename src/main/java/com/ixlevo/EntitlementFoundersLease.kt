package com.ixlevo

import java.time.Duration
import java.time.Instant

/** Cached Founders state: valid for 30 days from [checkedAt] for the same
 * account, and never past [grantExpiresAt] when one is set. */
data class EntitlementFoundersLease(
    val accountId: String,
    val checkedAt: Instant,
    val grantExpiresAt: Instant? = null,
) {
    /**
     * Half-open window: active from checkedAt until checkedAt plus 30 days, exclusive. A null
     * account never matches.
     */
    fun active(account: String?, now: Instant): Boolean =
        account == accountId &&
            now >= checkedAt &&
            now < checkedAt.plus(Duration.ofDays(30)) &&
            (grantExpiresAt == null || now < grantExpiresAt)
}
