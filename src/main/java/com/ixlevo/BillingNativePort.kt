/*
 * Asynchronous billing operations, each reporting through a done callback with an optional
 * BillingFailure.
 */
package com.ixlevo

internal interface BillingNativePort {
    fun connect(done: (BillingFailure?) -> Unit)
    fun catalog(items: List<BillingCatalogItem>, done: (List<BillingNativeOffer>, BillingFailure?) -> Unit)
    fun owned(done: (List<BillingPurchase>, BillingFailure?) -> Unit)
    fun launch(productId: String, done: (BillingFailure?) -> Unit)
    fun close()
}
