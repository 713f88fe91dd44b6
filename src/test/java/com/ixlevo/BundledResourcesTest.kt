/*
 * Checks that the share-card fonts, the wordmark drawables and the licence texts load from the
 * app's bundled resources. One test loads ShareCardFonts and checks its typefaces and the
 * wordmark's proportions. The other calls the licence loaders inside runBlocking and checks a
 * phrase or opening line of each text.
 */
package com.ixlevo

import android.graphics.Typeface
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode gives real typeface and drawable behaviour, so the size and identity checks
 * below measure the bundled files.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BundledResourcesTest {
    @Test
    fun shareCardFontsAndWordmarksLoadFromTheBundledResources() {
        val fonts = ShareCardFonts.load(RuntimeEnvironment.getApplication())
        assertNotNull(fonts.inter)
        // The bold face must be its own object, not the platform's default bold instance.
        assertNotSame(Typeface.DEFAULT_BOLD, fonts.nimbusBold)
        // The !! turns a missing wordmark into a test failure.
        val wordmark = fonts.wordmark!!
        // The width-to-height ratio must lie within 2.74 ± 0.02. For example, 274×100 passes and
        // 280×100 (2.80) fails.
        assertEquals(2.74f, wordmark.intrinsicWidth.toFloat() / wordmark.intrinsicHeight, 0.02f)
        assertNotNull(fonts.wordmarkSpanish)
    }

    @Test
    fun licenceAssetsReadThroughTheirLoaders() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(loadNimbusSansOfl(context).contains("GNU AFFERO GENERAL PUBLIC LICENSE"))
        assertTrue(loadShareCardOfl(context).contains("SIL Open Font License, Version 1.1"))
        // Each notice is a pair of a title and a body text, and the first pair must be the SDK
        // one.
        val notices = loadBillingNotices(context)
        assertEquals("Android SDK Platforms", notices.first().first)
        assertTrue(notices.first().second.startsWith("ANDROID SOFTWARE DEVELOPMENT KIT"))
    }
}
