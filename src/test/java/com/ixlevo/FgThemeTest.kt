/*
 * Under the night qualifier, sets FgTheme content in a bare activity and captures its palette and
 * Material colour scheme. It then checks that the dark maroon palette is chosen and that its
 * colours map to the scheme.
 */
package com.ixlevo

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "night")
class FgThemeTest {
    @Test
    fun systemDarkModeThemesTheAppWithTheDarkPalette() {
        var palette: FgPalette? = null
        var scheme: ColorScheme? = null
        // The variables are only set while the content composes.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            FgTheme {
                palette = FgTheme.palette
                scheme = MaterialTheme.colorScheme
            }
        }
        // Idling the main looper lets composition run before the assertions read the captured
        // values.
        shadowOf(Looper.getMainLooper()).idle()
        // The test checks for the same palette object, not just an equal one.
        assertSame(FgPalette.maroonDark, palette)
        assertEquals(FgPalette.maroonDark.background, scheme!!.background)
        assertEquals(FgPalette.maroonDark.ink, scheme!!.onSurface)
    }
}
