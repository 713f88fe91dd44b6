package com.ixlevo

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders an event's flyer only when its URL passes [Posters.posterAllowed], starting from the
 * [Posters.cached] bitmap and otherwise loading it through [Posters.load] on an IO dispatcher.
 * With [full] the flyer is shown at its natural aspect ratio, with a loading indicator while it
 * loads and a tap-to-open text if it fails; without [full] it is a 220dp center-crop image and
 * nothing is shown while loading or after a failure.
 */
@Composable
fun PosterImage(event: Event, full: Boolean, modifier: Modifier = Modifier) {
    PosterImage(event, full, false, modifier)
}

@Composable
fun PosterImage(event: Event, full: Boolean, spanish: Boolean, modifier: Modifier = Modifier) {
    // No flyer URL, or one rejected by Posters.posterAllowed, means nothing is emitted at all.
    val rawUrl = event.flyerURL?.takeIf { posterAllowed(it) } ?: return
    val initial = Posters.cached(rawUrl)?.asImageBitmap()?.let { PosterLoad.Loaded(it) } ?: PosterLoad.Loading
    // The producer restarts whenever initial or rawUrl changes, so a new URL starts its own load.
    val state = produceState(initial, rawUrl) {
        // A bitmap already in the cache is shown as is, without loading it again.
        value = initial
        if (value is PosterLoad.Loaded) return@produceState
        // Loading runs on the IO dispatcher, and a null result from Posters.load counts as a
        // failure.
        val bitmap = withContext(Dispatchers.IO) { Posters.load(rawUrl)?.asImageBitmap() }
        // A zero-width or zero-height bitmap counts as failed, so the aspect-ratio division below
        // never gets a zero. For example, 1200×1800 gives 0.667, and the height becomes 1.5 times
        // the width.
        value = if (bitmap != null && bitmap.width > 0 && bitmap.height > 0) {
            PosterLoad.Loaded(bitmap)
        } else {
            PosterLoad.Failed
        }
    }
    val palette = FgTheme.palette
    when (val current = state.value) {
        is PosterLoad.Loaded -> {
            val image = current.image
            Image(
                bitmap = image,
                // Only the full-size flyer is described to accessibility services.
                contentDescription = if (full) DetailsText.flyerDescription(spanish) else null,
                modifier = modifier
                    .fillMaxWidth()
                    .then(
                        if (full) Modifier.aspectRatio(image.width.toFloat() / image.height)
                        else Modifier.height(220.dp)
                    ),
                contentScale = if (full) ContentScale.Fit else ContentScale.Crop,
            )
        }
        // The compact variant shows nothing while loading, so its slot collapses until the image
        // arrives.
        PosterLoad.Loading -> {
            if (full) {
                // Announce the wait so a screen-reader user hears the flyer is arriving.
                Column(
                    modifier = modifier
                        .fillMaxWidth()
                        .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    FgActivityIndicator(palette.secondaryInk, size = 20.dp)
                    Text(
                        text = DetailsText.flyerLoading(spanish),
                        color = palette.secondaryInk,
                        style = FgType.body17,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
        PosterLoad.Failed -> {
            // The compact variant also shows nothing after a failure.
            if (full) {
                val context = LocalContext.current
                val label = DetailsText.flyerFailed(spanish)
                // Tapping the fallback text opens the flyer URL outside the app.
                val onClick = remember(context, rawUrl, spanish) {
                    {
                        launch(
                            context,
                            Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl)), spanish
                        )
                    }
                }
                // The 48dp minimum height gives the text a full-size touch target, and its label
                // stays vertically centred.
                Text(
                    text = label,
                    color = palette.ink,
                    style = FgType.body17,
                    textAlign = TextAlign.Center,
                    modifier = modifier
                        .fillMaxWidth()
                        .fgPressable(onClick = onClick)
                        .heightIn(min = 48.dp)
                        .wrapContentHeight(Alignment.CenterVertically),
                )
            }
        }
    }
}
