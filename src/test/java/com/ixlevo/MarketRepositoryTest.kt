/*
 * Loads the market through MarketRepository against a server serving MarketRoutes. It then stops
 * the server and refreshes the catalog again, to show that a failed refresh keeps what was loaded.
 */
package com.ixlevo

import com.ixlevo.stubs.MarketRoutes
import com.ixlevo.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MarketRepositoryTest {
    @Test
    fun loadsTheStandInsListingsAndShopsAndKeepsThemWhenTheCatalogFails() {
        val repository = MarketRepository(MarketHttpSource(MarketRemoteConfig.established))
        StubServer.start(MarketRoutes)
        // Loading and the shop detail run inside try, so the server stops even if a call throws;
        // the later refresh then runs with nothing listening.
        val detail = try {
            repository.refreshAll()
            repository.shopDetail("biz-taqueria")
        } finally {
            StubServer.stop()
        }
        // loaded holds the state read after the first load, and its listings are compared with the
        // state after the failed refresh.
        val loaded = repository.state
        assertFalse(loaded.catalogFailed || loaded.shopsFailed)
        assertEquals(10, loaded.listings.size)
        assertEquals(6, loaded.shops.size)
        assertEquals(3, detail!!.menu.size)
        // The stand-in moves its dates: this week's deal starts today.
        assertEquals(fresnoToday(), loaded.listings.single { it.id == "deal-coffee" }.startsAt!!.atZone(fresnoZone).toLocalDate())

        // Nothing answers now: the catalog fails and the loaded listings stay.
        repository.refreshCatalog()
        assertTrue(repository.state.catalogFailed)
        assertEquals(loaded.listings, repository.state.listings)
    }
}
