/*
 * Checks how ShareCardFiles writes a card PNG under cacheDir/share-cards, exposes it through a
 * content URI and wraps it in a chooser intent. It also checks how a chosen-target callback
 * reaches a listener until it stops, and how the sweeps delete files by age. NATIVE graphics mode
 * makes Robolectric render real pixels, which the colour count needs. All tests share the one
 * share-cards directory.
 */
package com.ixlevo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareCardFilesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shares = File(app.cacheDir, "share-cards")

    @Test
    fun aShareImageIsWrittenUnderShareCardsAndSentThroughTheProvider() {
        val format = ShareCardFormat.STORY
        val card = Bitmap.createBitmap(format.widthPx, format.heightPx, Bitmap.Config.ARGB_8888)
        // The canvas is scaled by 3, so drawing with a 360-point width and the format's point
        // height lands on the pixel bitmap.
        ShareCardBackdrop.holographic(Canvas(card).apply { scale(3f, 3f) }, false, 360f, format.heightPt.toFloat())

        val file = ShareCardFiles.write(app, card, "Poetry Open Mic")!!
        assertEquals(shares, file.parentFile)
        val png = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(format.widthPx to format.heightPx, png.width to png.height)
        // A 20 by 20 grid samples every 54 pixels across and every 96 pixels down; more than 8
        // distinct colours shows that a backdrop was drawn rather than left blank.
        val colours = (0 until 20).flatMap { x -> (0 until 20).map { y -> png.getPixel(x * 54, y * 96) } }.toSet()
        assertTrue("${colours.size} colours", colours.size > 8)

        val uri = ShareCardFiles.uri(app, file)!!
        // The URI is formed from the provider authority, the share_cards path and the file name.
        assertEquals("content://com.ixlevo.sharecards/share_cards/${file.name}", uri.toString())
        val chooser = ShareCardFiles.sendIntent(app, uri, "https://events.example/events/a", "Share image",
            ShareCardFiles.chosenCallback(app))
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // The read grant lets the chosen app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aChosenTargetReachesTheListenerUntilItStops() {
        var picks = 0
        val stop = ShareCardFiles.onChosen(app) { picks++ }
        // Sending the callback's PendingIntent acts as if a target were chosen; idling the main
        // looper then delivers it to the listener.
        ShareCardFiles.chosenCallback(app).sendIntent(app, 0, null, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        stop()
        ShareCardFiles.chosenCallback(app).sendIntent(app, 0, null, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        // Only the pick sent before stop() reached the listener.
        assertEquals(1, picks)
    }

    @Test
    fun sweepsRemoveOldShareFilesButKeepNewOnesAndTheOneJustShared() {
        shares.mkdirs()
        // Two hours ago in milliseconds, which makes old and kept older than fresh.
        val hoursAgo = System.currentTimeMillis() - 2 * 3_600_000
        val old = File(shares, "old.png").apply { writeBytes(byteArrayOf(1)); setLastModified(hoursAgo) }
        val kept = File(shares, "kept.png").apply { writeBytes(byteArrayOf(1)); setLastModified(hoursAgo) }
        val fresh = File(shares, "fresh.png").apply { writeBytes(byteArrayOf(1)) }

        // Sweeping with kept as the file just shared deletes only old, which is equally old, and
        // returns 1 for the deleted file.
        assertEquals(1, sweepShareFile(app, kept))
        assertFalse(old.exists())
        assertTrue(kept.exists() && fresh.exists())
        // Without that protection, kept is now removed, while fresh stays because of its age.
        assertEquals(1, sweepShareCards(app))
        assertFalse(kept.exists())
        // sweepAll deletes fresh too, despite its age.
        assertEquals(1, ShareCardFiles.sweepAll(app))
        assertFalse(fresh.exists())
    }
}
