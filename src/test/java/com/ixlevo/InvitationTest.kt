/*
 * Rotates invitation lines through InvitationPrefsStore and checks the first lines, the
 * wrap-around and the Spanish text.
 */
package com.ixlevo

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class InvitationTest {
    @Test
    fun invitationLinesRotateThroughTheSharingPreferences() {
        val store = InvitationPrefsStore(RuntimeEnvironment.getApplication())
        // The range 0..pairs.size makes pairs.size + 1 calls, so the last line comes after the
        // rotation wraps.
        val lines = (0..Invitation.pairs.size).map { Invitation.text(Invitation.nextIndex(store), spanish = false) }
        assertEquals("Want to go?", lines.first())
        assertEquals("Want to check this out?", lines[1])
        // after the last pair the rotation starts again
        assertEquals(lines.first(), lines.last())
        // An index equal to pairs.size gives the first pair's Spanish line.
        assertEquals("¿Quieres ir?", Invitation.text(Invitation.pairs.size, spanish = true))
    }
}
