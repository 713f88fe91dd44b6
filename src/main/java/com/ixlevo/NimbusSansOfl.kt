/*
 * Returns a bundled license text, or an empty string if reading fails.
 */
package com.ixlevo

import android.content.Context

internal suspend fun loadNimbusSansOfl(context: Context): String = runCatching {
    context.assets.open("licenses/nimbus-sans-OFL.txt").bufferedReader().use { it.readText() }
}.getOrDefault("")
