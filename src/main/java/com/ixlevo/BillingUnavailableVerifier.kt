/*
 * Verifier that never grants entitlements: each verify call throws BillingException with
 * NOT_CONFIGURED.
 */
package com.ixlevo

import java.time.Instant

internal class BillingUnavailableVerifier : BillingVerifier {
    override fun verify(purchase: BillingPurchase, now: Instant): EntitlementGrant =
        throw BillingException(BillingFailure.NOT_CONFIGURED)
}
