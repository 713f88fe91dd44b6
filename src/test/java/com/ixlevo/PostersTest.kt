/*
 * Loads poster images through Posters from a server serving PosterRoutes. An https URL on an
 * allowed host and path loads, while plain http or a path outside /posters/ yields null. It then
 * shows PosterImage and swaps the event's flyer URL, to check the composable puts the new image in
 * Posters' cache. The server stops in finally even if an assertion fails.
 */
package com.ixlevo

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createComposeRule
import com.ixlevo.stubs.PosterRoutes
import com.ixlevo.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PostersTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun loadsAFlyerFromAnAllowedHostOnlyOverHttps() {
        StubServer.start(PosterRoutes)
        try {
            val poster = Posters.load("https://posters-two.example/posters/night-market.png")!!
            assertEquals(600 to 900, poster.width to poster.height)
            // The same kind of URL over plain http gives null.
            assertNull(Posters.load("http://posters-one.example/posters/night-market.png"))
            // A path outside /posters/ on the same host is refused as well.
            assertNull(Posters.load("https://posters-one.example/flyers/night-market.png"))

            // A shown flyer whose event changes to another flyer loads the new one.
            val event = RuntimeEnvironment.getApplication().assets.open("managed-feed.json")
                .use { ManagedFeedDecoder.decodeStrict(it.readBytes()) }.events.first()
            val next = "https://posters-one.example/posters/car-show.png"
            val shown = mutableStateOf(event.copy(flyerURL = "https://posters-one.example/posters/farmers-market.png"))
            rule.setContent { PosterImage(shown.value, full = true) }
            rule.waitUntil(10_000) { Posters.cached(shown.value.flyerURL!!) != null }
            shown.value = event.copy(flyerURL = next)
            // The state was written outside composition, so its apply notifications must be sent
            // before recomposition can see the new event.
            Snapshot.sendApplyNotifications()
            rule.waitUntil(10_000) { Posters.cached(next) != null }
        } finally {
            StubServer.stop()
        }
    }
}
