package com.ixlevo

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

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
    val uri = file?.let { ShareCardFiles.uri(context, it) }
    // Busy is cleared before branching, so both the failure and share paths end it.
    busy.value = false
    if (file == null || uri == null) {
        // A file written without a usable uri is deleted, not left behind.
        file?.delete()
        failed.value = true
        return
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
}
