/*
 * Catalog product with its displayed price and entitlement kind.
 */
package com.ixlevo

internal data class BillingProduct(val id: String, val displayPrice: String, val kind: EntitlementKind)
