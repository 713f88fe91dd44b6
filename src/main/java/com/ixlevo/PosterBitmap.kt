package com.ixlevo

import android.graphics.Bitmap

/** Decodes a poster into a bitmap. */
internal fun loadPosterBitmap(url: String): Bitmap? = Posters.load(url)
