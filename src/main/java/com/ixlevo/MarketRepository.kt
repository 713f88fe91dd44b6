/*
 * Keeps one MarketState snapshot, refreshes its catalog and shop parts from a MarketSource, and
 * pushes each new snapshot to registered listeners. Every change goes through update, which
 * applies a copy-based transform under the repository's lock and then notifies a copy of the
 * listener list outside that lock. Each refresh first marks its part as loading, then stores
 * either the decoded data or a failed flag. A per-part flag drops overlapping calls.
 */
package com.ixlevo

import java.util.concurrent.atomic.AtomicBoolean

class MarketRepository(
    private val source: MarketSource,
) {
    @Volatile
    var state = MarketState()
        private set
    private val catalogRunning = AtomicBoolean(false)
    private val shopsRunning = AtomicBoolean(false)
    private val listeners = mutableListOf<(MarketState) -> Unit>()

    fun observe(listener: (MarketState) -> Unit) {
        synchronized(listeners) { listeners += listener }
        listener(state)
    }

    fun stopObserving(listener: (MarketState) -> Unit) {
        synchronized(listeners) { listeners -= listener }
    }

    private fun update(change: (MarketState) -> MarketState) {
        val next = synchronized(this) {
            val updated = change(state)
            state = updated
            updated
        }
        // Listeners run on the calling thread over a snapshot of the list, so one can unsubscribe
        // inside its callback without a concurrent modification error.
        val current = synchronized(listeners) { listeners.toList() }
        current.forEach { it(next) }
    }

    fun refreshCatalog() {
        if (!catalogRunning.compareAndSet(false, true)) return
        try {
            update { it.copy(catalogLoading = true) }
            val loaded = runCatching { MarketRules.decode(source.catalog()) }
            update {
                if (loaded.isSuccess) {
                    it.copy(
                        catalogLoading = false,
                        listings = loaded.getOrThrow(),
                        catalogFailed = false,
                    )
                } else {
                    // On failure the previously loaded catalog is kept.
                    it.copy(
                        catalogLoading = false,
                        catalogFailed = true,
                    )
                }
            }
        } finally {
            // Cleared in finally so that an exception thrown by a listener during update still
            // lets later refreshes run.
            catalogRunning.set(false)
        }
    }

    fun refreshShops() {
        if (!shopsRunning.compareAndSet(false, true)) return
        try {
            update { it.copy(shopsLoading = true) }
            val loaded = runCatching { MarketShopDecoder.decodeDirectory(source.directory()) }
            update {
                if (loaded.isSuccess) {
                    it.copy(
                        shopsLoading = false,
                        shops = loaded.getOrThrow(),
                        shopsFailed = false,
                    )
                } else {
                    // On failure the previously loaded shops are kept.
                    it.copy(
                        shopsLoading = false,
                        shopsFailed = true,
                    )
                }
            }
        } finally {
            shopsRunning.set(false)
        }
    }

    fun refreshAll() {
        refreshCatalog()
        refreshShops()
    }

    fun shopDetail(id: String) = runCatching {
        // A null detail trips !! and, like any decode error, is caught, so the method returns
        // null.
        MarketShopDecoder.decodeDetail(source.detail(id)!!)
    }.getOrNull()
}
