/*
 * Turns a billing purchase, judged at a given instant, into an entitlement grant.
 */
package com.ixlevo

import java.time.Instant

interface BillingVerifier {
    fun verify(purchase: BillingPurchase, now: Instant): EntitlementGrant
}
