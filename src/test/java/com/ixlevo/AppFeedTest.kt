/*
 * Walks AppFeed through three states in one test. First nothing answers, so the bundled copy
 * shows. Then the stub server runs and the live feed loads. Then the server stops and the last
 * live feed is kept as the offline copy. Each step waits on settled() before checking source,
 * error and event ids.
 */
package com.ixlevo

import com.ixlevo.stubs.FeedRoutes
import com.ixlevo.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppFeedTest {
    /**
     * This polls every 20ms for up to 60s. A null state counts as unsettled as well, because
     * null?.refreshing is not false.
     */
    private fun settled(): FeedState {
        val deadline = System.nanoTime() + 60_000_000_000
        while (AppFeed.state?.refreshing != false) {
            check(System.nanoTime() < deadline) { "feed did not settle" }
            Thread.sleep(20)
        }
        return AppFeed.state!!
    }

    @Test
    fun bundledCopyThenLiveFeedThenOfflineCopyWhenTheServerIsDown() {
        // Nothing answers yet: the bundled copy shows, with the failed fetch's error.
        AppFeed.start(RuntimeEnvironment.getApplication())
        val bundled = settled()
        assertEquals(DataSource.BUNDLED, bundled.source)
        assertEquals(RefreshError.CONNECTION, bundled.error)
        assertTrue(bundled.feed.events.all { it.id.startsWith("managed:bundled-") })

        StubServer.start(FeedRoutes)
        // The finally block stops the server even if the refresh or the wait throws.
        val live = try {
            AppFeed.requestRefresh()
            settled()
        } finally {
            StubServer.stop()
        }
        assertEquals(DataSource.LIVE, live.source)
        assertNull(live.error)
        assertTrue(live.feed.events.all { it.id.startsWith("managed:live-") })
        // The stand-in moves its dates to the coming days.
        assertEquals(fresnoToday().plusDays(1).toString(), live.feed.events.first().startLocalDate)

        // With the server stopped, this refresh fails, and the events from the live step must come
        // back unchanged.
        AppFeed.requestRefresh()
        val offline = settled()
        assertEquals(DataSource.OFFLINE_COPY, offline.source)
        assertEquals(RefreshError.CONNECTION, offline.error)
        assertEquals(live.feed.events, offline.feed.events)
    }
}
