package com.ixlevo

import android.content.Context

/**
 * Returns a bundled license text, or an empty string if opening or reading fails.
 */
internal suspend fun loadShareCardOfl(context: Context): String = runCatching {
    context.assets.open("licenses/share_card_inter_tight_OFL.txt").bufferedReader().use { it.readText() }
}.getOrDefault("")
