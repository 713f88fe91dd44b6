package com.ixlevo

/**
 * Example: 45 items of one type give queries of 20, 20 and 5.
 */
object BillingCatalogQueries {
  /** Groups items by native type, split into chunks of at most twenty. */
  fun groups(items: List<BillingCatalogItem>): List<List<BillingCatalogItem>> =
    items.groupBy { it.type }.values.flatMap { it.chunked(20) }
}
