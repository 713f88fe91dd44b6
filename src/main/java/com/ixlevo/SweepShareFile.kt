package com.ixlevo

import android.content.Context

import java.io.File

/** Sweeps share-card files, passing along the file just written. */
internal fun sweepShareFile(context: Context, file: File): Int = ShareCardFiles.sweep(context, file)
