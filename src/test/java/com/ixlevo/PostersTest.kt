package com.ixlevo

import com.ixlevo.stubs.PosterRoutes
import com.ixlevo.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PostersTest {
    @Test
    fun loadsAFlyerFromAnAllowedHostOnlyOverHttps() {
        StubServer.start(PosterRoutes)
        try {
            val poster = Posters.load("https://posters-two.example/posters/night-market.png")!!
            assertEquals(600 to 900, poster.width to poster.height)
            assertNull(Posters.load("http://posters-one.example/posters/night-market.png"))
            assertNull(Posters.load("https://posters-one.example/flyers/night-market.png"))
        } finally {
            StubServer.stop()
        }
    }
}
