package com.ixlevo

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

// Hand an intent or link to an outside app, showing a short message instead
// of crashing when no app can handle it.
internal fun launch(context: Context, intent: Intent, spanish: Boolean) {
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // Only ActivityNotFoundException is caught; any other failure from startActivity still
        // propagates to the caller.
        Toast.makeText(
            context,
            if (spanish) "No hay una aplicación disponible para esta acción."
            else "No app is available for this action.",
            Toast.LENGTH_LONG,
        ).show()
    }
}

/**
 * Uri.parse does not validate the url, so a malformed link is still handed to launch.
 */
internal fun openLink(context: Context, url: String, spanish: Boolean) =
    launch(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)), spanish)
