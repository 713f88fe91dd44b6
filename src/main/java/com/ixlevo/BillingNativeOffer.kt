package com.ixlevo

/**
 * purchase() matches productId against these loaded offers.
 */
internal data class BillingNativeOffer(
    val productId: String,
    val displayPrice: String,
)
