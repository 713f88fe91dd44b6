/*
 * Abstracts a billing backend: list products and purchases, launch one purchase.
 */
package com.ixlevo

internal interface BillingStore {
    fun products(): List<BillingProduct>

    fun purchases(): List<BillingPurchase>

    fun launch(productId: String): BillingPurchase
}
