/*
 * Billing store whose every operation throws BillingException(NOT_CONFIGURED), so none returns
 * products, purchases or a launched purchase.
 */
package com.ixlevo

internal class BillingUnavailableStore : BillingStore {
    override fun products(): List<BillingProduct> = throw BillingException(BillingFailure.NOT_CONFIGURED)

    override fun purchases(): List<BillingPurchase> = throw BillingException(BillingFailure.NOT_CONFIGURED)

    override fun launch(productId: String): BillingPurchase = throw BillingException(BillingFailure.NOT_CONFIGURED)
}
