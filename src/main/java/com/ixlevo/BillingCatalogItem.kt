/*
 * Describes one catalog product and rejects a blank id, or a SUBS item without a base plan.
 */
package com.ixlevo

data class BillingCatalogItem(
  val productId: String,
  val type: BillingNativeType,
  val kind: EntitlementKind,
  val basePlanId: String? = null,
  val offerId: String? = null,
) {
  init {
    require(productId.isNotBlank())
    require(type != BillingNativeType.SUBS || !basePlanId.isNullOrBlank())
  }
}
