/*
 * Runs a BillingNativeCoordinator against a port that reports one purchase of the item. It then
 * passes the resulting access state through EntitlementAccess.resolve and EntitlementFollowAccess
 * to see whether the follow features open. Only the verifier differs between the two tests: one
 * grants a day-long personal entitlement, and the other is an HTTP verifier whose stubbed reply
 * says the purchase is not verified.
 */
package com.ixlevo

import java.net.URI
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExtrasGateTest {
    private val item = BillingCatalogItem("extras.personal", BillingNativeType.SUBS, EntitlementKind.PERSONAL, "monthly")
    private val now = Instant.parse("2026-01-01T00:00:00Z")

    /** Test-only port: the store reports one purchase of the item. */
    private class PurchasedPort(private val purchase: BillingPurchase) : BillingNativePort {
        // Every call answers at once: the connection has no failure, each item is offered at
        // $4.99, and the one purchase is reported as owned.
        override fun connect(done: (BillingFailure?) -> Unit) = done(null)
        override fun catalog(items: List<BillingCatalogItem>, done: (List<BillingNativeOffer>, BillingFailure?) -> Unit) =
            done(items.map { BillingNativeOffer(it.productId, "$4.99") }, null)
        override fun owned(done: (List<BillingPurchase>, BillingFailure?) -> Unit) = done(listOf(purchase), null)
        override fun launch(productId: String, done: (BillingFailure?) -> Unit) = done(null)
        override fun close() = Unit
    }

    private fun followAccess(verifier: BillingVerifier): FollowAccessSnapshot {
        val port = PurchasedPort(BillingPurchase("token-1", item.productId, BillingPurchaseState.PURCHASED))
        // Both { it() } arguments run their block on the spot, and the clock always returns now,
        // so the state can be read right after start().
        val engine = BillingNativeCoordinator(listOf(item), port, verifier, { it() }, { it() }, { now })
        engine.start()
        val access = engine.state.access
        // A restore counts as failed for any failure other than none, CANCELLED or NOT_CONFIGURED.
        val restoreFailed = access.failure !in listOf(null, BillingFailure.CANCELLED, BillingFailure.NOT_CONFIGURED)
        val extras = EntitlementAccess.resolve(now, access.resolved, access.grants, hadVerifiedAccess = access.hadVerifiedAccess, restoreFailed = restoreFailed)
        return EntitlementFollowAccess { EntitlementFollowInputs(extras, access.resolved, access.hadVerifiedAccess, restoreFailed) }.snapshot()
    }

    @Test
    fun verifiedPurchaseOpensTheFollowGate() {
        val access = followAccess(object : BillingVerifier {
            // The grant expires one day (86,400 s) after now.
            override fun verify(purchase: BillingPurchase, now: Instant) = EntitlementGrant(EntitlementKind.PERSONAL, now.plusSeconds(86_400))
        })
        assertEquals(FollowExtrasState.ACTIVE, access.followState)
        assertTrue(access.canHideAndMuteVenues)
    }

    @Test
    fun purchaseTheEndpointDoesNotVerifyKeepsTheGateClosed() {
        // The transport lambda returns HTTP 200 with verified false, so no network is used, and
        // the token provider supplies "access".
        val endpoint = BillingHttpVerifier(URI("https://www.fultongrid.example/api/billing/verify"), "com.ixlevo", { "access" }) { _, _, _, _ ->
            AuthHttpReply(200, """{"version":1,"verified":false}""")
        }
        val access = followAccess(endpoint)
        // Even with a 200 reply, an unverified purchase leaves the gate closed and the state at
        // RESTORE_FAILED.
        assertEquals(FollowExtrasState.RESTORE_FAILED, access.followState)
        assertFalse(access.canHideAndMuteVenues)
    }
}
