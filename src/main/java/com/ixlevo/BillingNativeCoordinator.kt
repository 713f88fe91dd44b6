/*
 * Runs a billing flow over a BillingNativePort: it connects, loads offers for the configured
 * catalog, reads owned purchases, verifies them and launches purchases, publishing each resulting
 * BillingNativeState through changed. Port callbacks are moved onto the ui executor, verification
 * runs on the worker executor, and the result goes back to ui before state changes. Each operation
 * takes the current generation as a ticket, and a callback whose ticket no longer matches, or that
 * arrives after close, is dropped. purchase needs offers, and only start loads them.
 */
package com.ixlevo

import java.time.Instant

internal class BillingNativeCoordinator(
    private val items: List<BillingCatalogItem>,
    private val port: BillingNativePort,
    private val verifier: BillingVerifier?,
    private val worker: ((() -> Unit) -> Unit),
    private val ui: ((() -> Unit) -> Unit),
    private val clock: () -> Instant = { Instant.now() },
) {
    // Bumped on every new operation so that callbacks from older ones are ignored.
    private var generation = 0L
    // Set only by close. After that, start, restore, purchase, purchasesUpdated and every pending
    // callback return early.
    private var closed = false
    var state = BillingNativeState()
        private set
    var changed: (BillingNativeState) -> Unit = {}

    // state is assigned before changed fires, so a listener that reads state sees the new value.
    private fun publish(next: BillingNativeState) { state = next; changed(next) }

    fun start() {
        // A call made while busy is ignored, not queued.
        if (closed || state.busy) return
        // Fails fast on an empty catalog, a missing verifier or duplicate product ids. For
        // example, two items both "pro" give 1 distinct id against 2 items.
        if (items.isEmpty() || verifier == null ||
            items.map { it.productId }.distinct().size != items.size
        ) {
            // Replaces access with a fresh resolved snapshot, so any earlier grants are dropped;
            // busy is left as it was.
            publish(state.copy(access = BillingSnapshot(resolved = true, failure = BillingFailure.NOT_CONFIGURED), failure = BillingFailure.NOT_CONFIGURED))
            return
        }
        val ticket = ++generation
        publish(state.copy(busy = true, failure = null))
        // Runs connect, then catalog, then restoreInternal, and each step re-checks the ticket on
        // ui before it goes on.
        port.connect { failure ->
            ui {
                if (closed || ticket != generation) return@ui
                if (failure != null) fail(failure)
                else {
                    publish(state.copy(connected = true))
                    port.catalog(items) { offers, catalogFailure ->
                        ui {
                            if (closed || ticket != generation) return@ui
                            if (catalogFailure != null) fail(catalogFailure)
                            else {
                                publish(state.copy(offers = offers))
                                restoreInternal(ticket)
                            }
                        }
                    }
                }
            }
        }
    }

    // CANCELLED keeps the current offers and grants, and any other failure clears both. connected
    // is left alone, so after a non-cancel failure restore has to go through start again.
    private fun fail(failure: BillingFailure) {
        publish(state.copy(
            busy = false,
            offers = if (failure == BillingFailure.CANCELLED) state.offers else emptyList(),
            access = state.access.copy(
                resolved = true,
                grants = if (failure == BillingFailure.CANCELLED) state.access.grants else emptyList(),
                failure = failure,
            ),
            failure = failure,
        ))
    }

    fun restore() {
        if (closed || state.busy) return
        // Without a connection or loaded offers, restore falls back to the full start sequence.
        if (!state.connected || state.offers.isEmpty()) { start(); return }
        val ticket = ++generation
        publish(state.copy(busy = true, failure = null))
        restoreInternal(ticket)
    }

    // Takes no new generation. It reuses the caller's ticket, so connect or launch plus this
    // restore count as one operation.
    private fun restoreInternal(ticket: Long) {
        port.owned { purchases, failure ->
            ui {
                if (closed || ticket != generation) return@ui
                if (failure != null) fail(failure)
                else worker {
                    var error: BillingFailure? = null
                    val verified = mutableListOf<EntitlementGrant>()
                    try {
                        val knownProducts = items.associateBy { it.productId }
                        // A single token must never cover more than one product.
                        if (purchases.groupBy { it.token }.values.any { group ->
                                group.map { it.productId }.distinct().size > 1
                            }
                        ) throw BillingException(BillingFailure.VERIFICATION_FAILED)
                        // Repeated tokens are checked once. An unknown product or a blank token
                        // fails the entire pass, not just that purchase.
                        purchases.distinctBy { it.token }.forEach { purchase ->
                            val item = knownProducts[purchase.productId]
                                ?: throw BillingException(BillingFailure.VERIFICATION_FAILED)
                            if (purchase.token.isBlank()) throw BillingException(BillingFailure.VERIFICATION_FAILED)
                            // Only PURCHASED entries are verified. PENDING ones only set the
                            // pending flag, and other states are skipped.
                            if (purchase.state == BillingPurchaseState.PURCHASED) {
                                val grant = verifier?.verify(purchase, clock())
                                    ?: throw BillingException(BillingFailure.NOT_CONFIGURED)
                                // The grant's kind must match the catalog item's kind. A grant
                                // that is not active at the current clock is dropped without
                                // error.
                                if (grant.kind != item.kind) throw BillingException(BillingFailure.VERIFICATION_FAILED)
                                if (grant.active(clock())) verified += grant
                            }
                        }
                    } catch (e: Exception) {
                        // Other exceptions become VERIFICATION_FAILED, and grants verified earlier
                        // in this pass are discarded.
                        error = (e as? BillingException)?.failure ?: BillingFailure.VERIFICATION_FAILED
                    }
                    ui {
                        if (closed || ticket != generation) return@ui
                        // On success, access is replaced as a whole. hadVerifiedAccess stays true
                        // once set, both here and through fail, which copies access.
                        error?.let(::fail) ?: publish(
                            state.copy(
                                busy = false,
                                access = BillingSnapshot(
                                    resolved = true,
                                    grants = verified,
                                    pending = purchases.any { it.state == BillingPurchaseState.PENDING },
                                    hadVerifiedAccess = state.access.hadVerifiedAccess || verified.isNotEmpty(),
                                ),
                                failure = null,
                            ),
                        )
                    }
                }
            }
        }
    }

    fun purchase(productId: String) {
        if (closed || state.busy) return
        // Goes ahead only when a verifier exists and productId is among the loaded offers.
        // Otherwise fail clears offers and grants without taking a new ticket.
        val catalogProduct = verifier?.let { verifier ->
            state.offers.find { it.productId == productId }?.productId }
        if (catalogProduct == null) {
            fail(BillingFailure.NOT_CONFIGURED)
            return
        }
        val ticket = ++generation
        publish(state.copy(busy = true, failure = null))
        // After a successful launch, owned purchases are read again so the new grant shows up
        // through verification.
        port.launch(productId) { failure ->
            ui {
                if (closed || ticket != generation) return@ui
                if (failure != null) fail(failure)
                else restoreInternal(ticket)
            }
        }
    }

    // Drops in-flight callbacks but keeps offers and access. Because connected becomes false, the
    // next restore runs start.
    fun disconnected() {
        ++generation
        publish(state.copy(busy = false, connected = false, failure = BillingFailure.UNAVAILABLE))
    }

    // Cancels whatever is in flight. busy is cleared first so restore's busy guard lets it start a
    // fresh ticket.
    fun purchasesUpdated(failure: BillingFailure?) {
        if (closed) return
        ++generation
        if (failure != null) fail(failure) else {
            publish(state.copy(busy = false))
            restore()
        }
    }

    // Resetting changed stops any later publish, such as one from disconnected, from reaching the
    // old listener.
    fun close() { closed = true; ++generation; port.close(); changed = {} }
}
