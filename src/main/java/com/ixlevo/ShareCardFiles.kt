package com.ixlevo

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * Exported share-card PNGs: written under cacheDir/share-cards/ (res/xml/share_card_paths.xml),
 * handed to other apps through [ShareCardProvider] under the manifest's authority, and swept once
 * old.
 */
object ShareCardFiles {
    const val AUTHORITY = "com.ixlevo.sharecards"
    private const val DIRECTORY = "share-cards"
    // Broadcast back from the chooser once a share target is picked.
    private const val ACTION_CHOSEN = "com.ixlevo.SHARE_CARD_CHOSEN"
    // Files older than this are left by no share still in progress.
    private const val MAX_AGE_MS = 60 * 60 * 1_000L

    private fun directory(context: Context) = File(context.cacheDir, DIRECTORY)

    /** The bitmap as a PNG named after [title]; null when the write fails. */
    fun write(context: Context, bitmap: Bitmap, title: String): File? = write(context, title) {
        it.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
    }

    /** PNG bytes already encoded, as [write] does for a bitmap. */
    fun write(context: Context, png: ByteArray, title: String): File? = write(context, title) {
        it.writeBytes(png)
        true
    }

    private fun write(context: Context, title: String, fill: (File) -> Boolean): File? {
        val dir = directory(context)
        // The title is cut to a safe file name; the time keeps names apart.
        val name = title.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-').take(40).ifEmpty { "event" }
        val file = File(dir, "$name-${System.currentTimeMillis()}.png")
        val written = runCatching { dir.mkdirs(); fill(file) }.getOrDefault(false)
        if (!written) file.delete()
        return file.takeIf { written }
    }

    /** The content:// uri other apps read [file] through; null when the provider can't serve it. */
    fun uri(context: Context, file: File): Uri? =
        runCatching { FileProvider.getUriForFile(context, AUTHORITY, file) }.getOrNull()

    /** The system chooser for the image at [uri] with the event [url], reporting the pick to [chosen]. */
    fun sendIntent(context: Context, uri: Uri, url: String, title: String, chosen: IntentSender): Intent {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, url)
            // The clip carries the read grant to the chooser's preview and to the target.
            clipData = ClipData.newUri(context.contentResolver, title, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, title, chosen)
    }

    /** Sent by the chooser when a target is picked; [onChosen] hears it. */
    fun chosenCallback(context: Context): IntentSender {
        val intent = Intent(ACTION_CHOSEN).setPackage(context.packageName)
        // Mutable, so the chooser can add the chosen component.
        return PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        ).intentSender
    }

    /** Runs [action] on each pick from a chooser of [sendIntent]; call the result to stop. */
    fun onChosen(context: Context, action: () -> Unit): () -> Unit {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = action()
        }
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(ACTION_CHOSEN), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        return { context.unregisterReceiver(receiver) }
    }

    /** Deletes share files older than an hour, except [keep]; returns how many went. */
    fun sweep(context: Context, keep: File? = null): Int {
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        return delete(context) { it != keep && it.lastModified() < cutoff }
    }

    /** Deletes every share file, at launch when no share is under way. */
    fun sweepAll(context: Context): Int = delete(context) { true }

    private fun delete(context: Context, which: (File) -> Boolean): Int =
        directory(context).listFiles().orEmpty().count { which(it) && it.delete() }
}
