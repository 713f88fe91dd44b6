package com.ixlevo

import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import java.time.Instant
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A tall screen, so the fitted pins and their labels sit clear of the map's controls.
@Config(application = android.app.Application::class, qualifiers = "w360dp-h1000dp")
class MapPaneTest {
    @get:Rule val rule = createComposeRule()

    // The bundled feed on 17 December: the toy drive and the holiday art walk, a mile apart downtown.
    private val feed = RuntimeEnvironment.getApplication().assets.open("managed-feed.json").use { ManagedFeedDecoder.decodeStrict(it.readBytes()) }
    private val now = Instant.parse("2026-12-17T20:00:00Z")
    private val day = "2026-12-17"

    @Test
    fun theDaysPinsSitOnTheirCoordinatesAndTheScaleAndGridNorthFollowTheCamera() {
        val state = MapScreenState(true, null, null, false)
        rule.setContent {
            FgTheme {
                EventMapPane(state, feed, day, false, null, false, now, MapRiseState(), emptySet(), false, { _, _ -> })
            }
        }
        val events = feed.events.filter { it.matchesDay(day, now) }
        assertEquals(2, events.size)
        val tags = events.map { FgTags.mapGroup(MapLocationID.from(it)!!.stableKey) }
        rule.waitUntil(5_000) { tags.all { rule.onAllNodesWithTag(it).fetchSemanticsNodes().isNotEmpty() } }

        // Each pin is centred where the fitted camera puts its coordinates.
        val map = rule.onNodeWithTag("event-map").fetchSemanticsNode()
        val density = map.layoutInfo.density.density
        val width = map.size.width / density.toDouble()
        val height = map.size.height / density.toDouble()
        val camera = state.camera!!
        events.zip(tags).forEach { (event, tag) ->
            val expected = MapCamera.project(MapLocationID.from(event)!!, camera, width, height)
            val pin = rule.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot
            assertEquals(expected.x, (pin.center.x - map.boundsInRoot.left) / density.toDouble(), 1.0)
            assertEquals(expected.y, (pin.center.y - map.boundsInRoot.top) / density.toDouble(), 1.0)
        }

        // The scale reads the map's width in miles at the fitted zoom.
        val across = 2 * 6378137.0 * asin(cos(camera.latitude * PI / 180) * sin(width / (512 * 2.0.pow(camera.zoom)) * PI))
        rule.onNodeWithText(MapText.scaleReading(false, across)).assertExists()

        // Grid north turns the map and true north turns it back; once the camera settles the
        // control shows each.
        rule.onNodeWithTag("map-north-grid").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        rule.onNodeWithTag("map-north-grid").assertIsSelected()
        rule.onNodeWithTag("map-north-true").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        rule.onNodeWithTag("map-north-true").assertIsSelected()
    }
}
