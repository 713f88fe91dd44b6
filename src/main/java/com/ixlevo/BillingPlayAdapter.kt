/*
 * Wraps the Play BillingClient behind BillingNativePort and turns its asynchronous callbacks into
 * BillingFailure results, each posted to the main looper. connect shares one startConnection among
 * all callers, catalog fills the details map and launch reads it, so a product can only be
 * launched if the latest catalog call returned it. Once close sets closed, callbacks from the
 * client are dropped and their done callbacks never run. The outcome of a launched purchase
 * arrives later through onPurchasesUpdated, not through launch's done.
 */
package com.ixlevo

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

internal class BillingPlayAdapter(
    context: Context,
    private val activity: () -> Activity?,
    private val accountId: () -> String
) : BillingNativePort {
    /**
     * Runs on the main thread for each purchase update from the client, with ITEM_ALREADY_OWNED
     * reported as success; the purchase list is not passed on, so a listener must call owned to
     * see what changed.
     */
    var onPurchasesUpdated: (BillingFailure?) -> Unit = {}
    var onDisconnected: () -> Unit = {}
    private val main = Handler(Looper.getMainLooper())
    private val client: BillingClient
    /**
     * Keyed by product id; holds the product details and the offer token picked by the latest
     * catalog call, and is cleared at the start of each catalog call and on close.
     */
    private val details = mutableMapOf<String, Pair<ProductDetails, String?>>()
    /**
     * Callbacks queued while a connection attempt is in flight; when setup finishes or the service
     * disconnects, they are all answered at once.
     */
    private val waiters = mutableListOf<(BillingFailure?) -> Unit>()
    /**
     * Keeps a second startConnection from starting while one is outstanding; either listener
     * callback resets it on the main thread.
     */
    private var connecting = false
    private var closed = false

    init {
        client = BillingClient.newBuilder(context.applicationContext)
            .setListener { result, _ ->
                main.post { if (!closed) onPurchasesUpdated(map(result.responseCode, ownedAsSuccess = true)) }
            }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build())
            .enableAutoServiceReconnection()
            .build()
    }

    // ITEM_ALREADY_OWNED counts as success only where the caller asks for it.
    private fun map(code: Int, ownedAsSuccess: Boolean = false): BillingFailure? = when (code) {
        BillingClient.BillingResponseCode.OK -> null
        BillingClient.BillingResponseCode.USER_CANCELED -> BillingFailure.CANCELLED
        // Connect and catalog report an owned item as UNAVAILABLE, while the purchase listener and
        // launch report it as null.
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> if (ownedAsSuccess) null else BillingFailure.UNAVAILABLE
        else -> BillingFailure.UNAVAILABLE
    }

    override fun connect(done: (BillingFailure?) -> Unit) {
        if (closed) {
            done(BillingFailure.UNAVAILABLE)
            return
        }
        // If the client is already connected, the callback is answered at once and nothing is
        // queued.
        if (client.isReady) {
            done(null)
            return
        }
        waiters.add(done)
        // A caller who arrives during an attempt only joins the queue, so two connect calls before
        // setup finishes make one startConnection and both get the same result.
        if (connecting) return
        connecting = true
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                main.post {
                    connecting = false
                    // The list is copied and cleared before the callbacks run, so a waiter that
                    // calls connect again queues for a new attempt instead of joining this list.
                    val pending = waiters.toList()
                    waiters.clear()
                    if (!closed) pending.forEach { it(map(result.responseCode)) }
                }
            }

            override fun onBillingServiceDisconnected() {
                main.post {
                    connecting = false
                    val pending = waiters.toList()
                    waiters.clear()
                    if (!closed) {
                        pending.forEach { it(BillingFailure.UNAVAILABLE) }
                        // onDisconnected runs only after the queued callbacks have been failed,
                        // and never after close.
                        onDisconnected()
                    }
                }
            }
        })
    }

    override fun catalog(items: List<BillingCatalogItem>, done: (List<BillingNativeOffer>, BillingFailure?) -> Unit) {
        // Because the map is cleared first, products missing from this run can no longer be
        // launched, even if this run fails.
        details.clear()
        if (items.isEmpty()) {
            done(emptyList(), BillingFailure.NOT_CONFIGURED)
            return
        }
        // Each group is one async query, and remaining counts down until the last group has
        // answered; offers are appended as answers arrive, so their order follows arrival.
        val groups = BillingCatalogQueries.groups(items)
        var remaining = groups.size
        val offers = mutableListOf<BillingNativeOffer>()
        var result: BillingFailure? = null
        groups.forEach { group ->
            val params = QueryProductDetailsParams.newBuilder().setProductList(group.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it.productId)
                    .setProductType(if (it.type == BillingNativeType.SUBS) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP)
                    .build()
            }).build()
            client.queryProductDetailsAsync(params) { queryResult, products ->
                main.post {
                    // After close, done is never called for this catalog request.
                    if (closed) return@post
                    val local = map(queryResult.responseCode)
                    // If several groups fail, the code of the group that answered last wins.
                    if (local != null) result = local
                    if (queryResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        for (product in products.productDetailsList) {
                            // A product that was not requested in this group, or whose id appears
                            // more than once in it, is skipped.
                            val item = group.singleOrNull { it.productId == product.productId } ?: continue
                            if (item.type == BillingNativeType.SUBS) {
                                // Exactly one offer must match both the base plan and the offer
                                // id; no match or several matches drops the item.
                                val offer = product.subscriptionOfferDetails?.singleOrNull {
                                    it.basePlanId == item.basePlanId && it.offerId == item.offerId
                                } ?: continue
                                val phases = offer.pricingPhases.pricingPhaseList
                                if (phases.isEmpty()) continue
                                details[item.productId] = product to offer.offerToken
                                // Phases are joined in order, so a two-phase plan reads like
                                // "€1.99 / P1M → €4.99 / P1M".
                                offers.add(BillingNativeOffer(item.productId, phases.joinToString(" → ") {
                                    "${it.formattedPrice} / ${it.billingPeriod}"
                                }))
                            } else {
                                // A one-time product must have exactly one one-time offer, or it
                                // is dropped.
                                val offer = product.oneTimePurchaseOfferDetailsList?.singleOrNull() ?: continue
                                details[item.productId] = product to offer.offerToken
                                offers.add(BillingNativeOffer(item.productId, offer.formattedPrice))
                            }
                        }
                    }
                    remaining -= 1
                    // A query failure takes priority; otherwise any requested item without an
                    // offer makes the result UNAVAILABLE, so three items with two offers return
                    // those two offers plus UNAVAILABLE.
                    if (remaining == 0) done(offers, result ?: if (offers.size == items.size) null else BillingFailure.UNAVAILABLE)
                }
            }
        }
    }

    override fun owned(done: (List<BillingPurchase>, BillingFailure?) -> Unit) {
        val all = mutableListOf<BillingPurchase>()
        // One answer is expected from the SUBS query and one from the INAPP query.
        var remaining = 2
        var result: BillingFailure? = null
        listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP).forEach { type ->
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { queryResult, purchases ->
                main.post {
                    if (closed) return@post
                    // A failed type still lets the other type's purchases be returned alongside
                    // the failure.
                    if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) result = map(queryResult.responseCode)
                    for (purchase in purchases) {
                        for (product in purchase.products) {
                            // One entry is made per product, so a purchase covering several
                            // products yields several entries that share one token.
                            all.add(BillingPurchase(
                                purchase.purchaseToken,
                                product,
                                when (purchase.purchaseState) {
                                    Purchase.PurchaseState.PURCHASED -> BillingPurchaseState.PURCHASED
                                    Purchase.PurchaseState.PENDING -> BillingPurchaseState.PENDING
                                    else -> BillingPurchaseState.UNSPECIFIED
                                }
                            ))
                        }
                    }
                    remaining -= 1
                    if (remaining == 0) done(all, result)
                }
            }
        }
    }

    override fun launch(productId: String, done: (BillingFailure?) -> Unit) {
        val selected = details[productId]
        val foreground = activity()
        // The result is UNAVAILABLE when the adapter is closed, the product is not in the last
        // catalog, or there is no live activity.
        if (closed || selected == null || foreground == null || foreground.isFinishing) {
            done(BillingFailure.UNAVAILABLE)
            return
        }
        val product = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(selected.first)
        selected.second?.let(product::setOfferToken)
        // A blank account id gives NOT_CONFIGURED, checked only after the product and activity
        // checks pass.
        val account = accountId().takeIf(String::isNotBlank)
        if (account == null) {
            done(BillingFailure.NOT_CONFIGURED)
            return
        }
        val result = client.launchBillingFlow(foreground, BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(product.build()))
            .setObfuscatedAccountId(BillingAccountBinding.obfuscatedId(account))
            .build())
        // On OK, done is not called here and the result comes later through onPurchasesUpdated; an
        // already-owned response is reported to done as success.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) done(map(result.responseCode, ownedAsSuccess = true))
    }

    override fun close() {
        // The flag is set first so that callbacks posted afterwards are ignored.
        closed = true
        waiters.clear()
        details.clear()
        // After this, connect answers UNAVAILABLE at once instead of reconnecting.
        client.endConnection()
    }
}
