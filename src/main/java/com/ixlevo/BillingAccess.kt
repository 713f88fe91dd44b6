/*
 * Holds the latest billing snapshot and refreshes it by restoring purchases or launching one, then
 * verifying each purchase. Each query takes a ticket from begin, calls the store and verifier
 * outside the lock, and then publishes through complete or fail. Those two drop any result whose
 * ticket is no longer the current generation.
 */
package com.ixlevo

import java.time.Instant

internal class BillingAccess(
  private val store: BillingStore = BillingUnavailableStore(),
  private val verifier: BillingVerifier = BillingUnavailableVerifier(),
) {
  /**
   * Bumped by begin and clear. If restore holds ticket 1 and a purchase then takes ticket 2,
   * restore's late result no longer matches and is ignored.
   */
  private var generation = 0L
  private var value = BillingSnapshot()

  @Synchronized fun snapshot() = value
  /**
   * Bumping the generation here stops any in-flight query from overwriting the cleared state.
   */
  @Synchronized fun clear() { generation += 1; value = BillingSnapshot(resolved = true) }
  @Synchronized private fun begin(): Long {
    generation += 1
    value = value.copy(resolved = false, failure = null)
    return generation
  }
  @Synchronized private fun complete(ticket: Long, grants: List<EntitlementGrant>, pending: Boolean) {
    if (ticket != generation) return
    // hadVerifiedAccess stays true once any completed query has produced a grant.
    value = BillingSnapshot(true, grants, pending, hadVerifiedAccess = value.hadVerifiedAccess || grants.isNotEmpty())
  }

  @Synchronized private fun fail(ticket: Long, failure: BillingFailure) {
    if (ticket != generation) return
    // A CANCELLED failure keeps the earlier grants, and every other failure empties them.
    value = value.copy(resolved = true, grants = if (failure == BillingFailure.CANCELLED) value.grants else emptyList(), pending = false, failure = failure)
  }

  fun restore(now: Instant) = query(now, null)
  fun purchase(productId: String, now: Instant) = query(now, productId)

  private fun query(now: Instant, productId: String?) {
    val ticket = begin()
    try {
      val catalog = store.products().associateBy { it.id }
      val launched = productId?.let {
        if (it !in catalog) throw BillingException(BillingFailure.UNAVAILABLE)
        store.launch(it).also { p -> if (p.productId != it) throw BillingException(BillingFailure.VERIFICATION_FAILED) }
      }
      val observed = store.purchases() + listOfNotNull(launched)
      // A token that appears with two different product ids is rejected.
      observed.groupBy { it.token }.values.forEach { group -> if (group.map { it.productId }.distinct().size > 1) throw BillingException(BillingFailure.VERIFICATION_FAILED) }
      var pending = false
      // distinctBy keeps the first purchase per token, so a launched purchase that purchases()
      // also returns is verified once.
      val grants = observed.distinctBy { it.token }.mapNotNull { purchase ->
        if (purchase.token.isBlank() || purchase.productId !in catalog) throw BillingException(BillingFailure.VERIFICATION_FAILED)
        when (purchase.state) {
          BillingPurchaseState.PENDING -> { pending = true; null }
          BillingPurchaseState.PURCHASED -> verifier.verify(purchase, now).also {
            // The verified kind must match the catalog kind, and grants that are no longer active
            // at now are dropped.
            if (it.kind != catalog.getValue(purchase.productId).kind) throw BillingException(BillingFailure.VERIFICATION_FAILED)
          }.takeIf { it.active(now) }
          BillingPurchaseState.UNSPECIFIED -> null
        }
      }
      complete(ticket, grants, pending)
    } catch (error: Exception) {
      // Errors other than BillingException become RESTORE_FAILED during restore and
      // VERIFICATION_FAILED during a purchase.
      val failure = (error as? BillingException)?.failure ?: if (productId == null) BillingFailure.RESTORE_FAILED else BillingFailure.VERIFICATION_FAILED
      fail(ticket, failure)
    }
  }
}
