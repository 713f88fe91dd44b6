/*
 * Reads a bundled byte archive and a JSON index that maps each name to a start offset and length,
 * then returns one (name, UTF-8 text) pair per index key, sorted by name. Any failure returns an
 * empty list instead.
 */
package com.ixlevo

import android.content.Context
import org.json.JSONObject

internal suspend fun loadBillingNotices(context: Context): List<Pair<String, String>> = runCatching {
    val archive = context.assets.open("licenses/billing8-third_party_licenses.txt").use { it.readBytes() }
    val index = context.assets.open("licenses/billing8-third_party_licenses.json").bufferedReader().use { it.readText() }
    val root = JSONObject(index)
    root.keys().asSequence().toList().sorted().map { name ->
        val entry = root.getJSONObject(name)
        val start = entry.getInt("start")
        // The end is exclusive: start 10 with length 5 copies bytes 10 through 14.
        val end = start + entry.getInt("length")
        // One out-of-range entry throws, so the whole list comes back empty.
        require(start >= 0 && end <= archive.size)
        name to archive.copyOfRange(start, end).toString(Charsets.UTF_8)
    }
}.getOrDefault(emptyList())
