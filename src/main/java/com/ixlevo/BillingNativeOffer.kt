/*
 * Holds a catalog product id with its display price.
 */
package com.ixlevo

data class BillingNativeOffer(
    val productId: String,
    val displayPrice: String,
)
