/*
 * Immutable snapshot of coordinator progress, loaded offers, access result and last failure.
 */
package com.ixlevo

data class BillingNativeState(
    val busy: Boolean = false,
    val connected: Boolean = false,
    val offers: List<BillingNativeOffer> = emptyList(),
    val access: BillingSnapshot = BillingSnapshot(),
    val failure: BillingFailure? = null,
)
