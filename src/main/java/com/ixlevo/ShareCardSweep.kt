package com.ixlevo

import android.content.Context

/** Sweeps leftover share-card files, using the default sweep settings. */
internal fun sweepShareCards(context: Context): Int = ShareCardFiles.sweep(context)
