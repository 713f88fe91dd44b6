package com.ixlevo

import android.graphics.Bitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Poster decode off the main thread. */
internal suspend fun loadPoster(url: String): Bitmap? =
    withContext(Dispatchers.IO) { loadPosterBitmap(url) }
