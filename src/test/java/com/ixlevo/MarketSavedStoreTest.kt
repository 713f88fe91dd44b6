/*
 * Checks that a key toggled through one MarketSavedStore is loaded by a fresh store from the same
 * context, and that a second toggle removes it. Each step calls of(context) anew, so only what the
 * store persists carries over between steps.
 */
package com.ixlevo

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MarketSavedStoreTest {
    @Test
    fun aFavouriteSurvivesANewStore() {
        val context = RuntimeEnvironment.getApplication()
        MarketSavedStore.of(context).toggle("business:biz-books")
        assertEquals(setOf("business:biz-books"), MarketSavedStore.of(context).load())
        MarketSavedStore.of(context).toggle("business:biz-books")
        assertEquals(emptySet<String>(), MarketSavedStore.of(context).load())
    }
}
