/*
 * Purchase token, product and state; toString hides all fields.
 */
package com.ixlevo

class BillingPurchase(val token: String, val productId: String, val state: BillingPurchaseState) {
    override fun toString(): String = "BillingPurchase([redacted])"
}
