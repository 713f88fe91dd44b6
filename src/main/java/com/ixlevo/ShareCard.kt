package com.ixlevo

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.io.File
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renders the selected design to a file off the main thread, then launches the
 *  system share sheet — or flags the failure if the render or file fails. */
internal suspend fun shareCard(
    now: () -> Instant,
    context: Context,
    content: ShareCardContent,
    spanish: Boolean,
    design: MutableState<ShareCardDesign>,
    format: MutableState<ShareCardFormat>,
    appearance: MutableState<ShareCardAppearance>,
    colorway: MutableIntState,
    flyer: MutableState<Bitmap?>,
    artworkEnabled: MutableState<Boolean>,
    background: MutableState<ShareCardBackground>,
    fonts: ShareCardFonts,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    // State and the clock are read here on the caller's dispatcher, before rendering moves to
    // Default.
    val request = shareRequest(
        content, design, format, appearance, colorway,
        flyer, artworkEnabled, background, now(),
    )
    val file = withContext(Dispatchers.Default) {
        renderShareFile(request, fonts, context, content)
    }
    // Busy is cleared before branching, so both the failure and share paths end it.
    busy.value = false
    if (!sendShareFile(context, file, content, spanish)) failed.value = true
}

/**
 * Opens the system share sheet for a written card [file]; false when there is no file or it can't
 * be served.
 */
internal suspend fun sendShareFile(context: Context, file: File?, content: ShareCardContent, spanish: Boolean): Boolean {
    val uri = file?.let { ShareCardFiles.uri(context, it) }
    if (file == null || uri == null) {
        // A file written without a usable uri is deleted, not left behind.
        file?.delete()
        return false
    }
    // The sweep runs only after a successful write, and is handed that file.
    withContext(Dispatchers.IO) { sweepShareFile(context, file) }
    launch(context,
        ShareCardFiles.sendIntent(
            context, uri, content.url, ShareCardText.shareImage(spanish),
            ShareCardFiles.chosenCallback(context),
        ),
        spanish,
    )
    return true
}
