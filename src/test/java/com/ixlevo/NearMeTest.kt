package com.ixlevo

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NearMeTest {
    private val app = RuntimeEnvironment.getApplication()

    // Started, with the system prompt answered by whatever the test granted.
    private fun nearMe(vararg granted: String): NearMeHandle {
        shadowOf(app).grantPermissions(*granted)
        return NearMeHandle(app, enabled = false, showFarther = false).apply {
            launchPermission = { onPermissionResult(canAskAgain = true) }
            setStarted(true)
        }
    }

    @Test
    fun withPreciseLocationOnlyTheEventsWithinAMileStayWithTheirDistance() {
        val events = app.assets.open("managed-feed.json").use { ManagedFeedDecoder.decodeStrict(it.readBytes()) }.events
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setLocationEnabled(true)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // At the toy drive; the cumbia night is about 0.3 mi away, the rest farther than a mile.
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 36.7521
            longitude = -119.7783
            accuracy = 20f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val nearMe = nearMe(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)

        nearMe.toggle()

        val rows = nearMe.rows(events) { it }
        assertEquals(listOf("managed:bundled-toy-drive", "managed:bundled-cumbia-night"), rows.rows.map { it.id })
        assertEquals(5, rows.total)
        assertEquals("About 0.3 mi", nearMe.note(rows.rows[1], false, false)!!.shown)
    }

    @Test
    fun aRefusedPromptLeavesItOffWithTheDeniedNotice() {
        val nearMe = nearMe()

        nearMe.toggle()
        nearMeDialogAnswer(nearMe, true)

        assertFalse(nearMe.explaining)
        assertEquals(NearMeState(problem = NearMeProblem.DENIED), nearMe.state)
    }

    @Test
    fun approximateLocationOnlyLeavesItOffWithThePreciseNotice() {
        val nearMe = nearMe(ACCESS_COARSE_LOCATION)

        nearMe.toggle()
        nearMeDialogAnswer(nearMe, true)

        assertEquals(NearMeState(problem = NearMeProblem.APPROXIMATE), nearMe.state)
    }
}
