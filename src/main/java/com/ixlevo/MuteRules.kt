package com.ixlevo

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array yields an empty list. A non-object element makes getJSONObject throw.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

/**
 * Duplicate strings collapse into one set entry.
 */
internal fun JSONArray.strings(): Set<String> = (0 until length()).mapTo(mutableSetOf()) { getString(it) }

internal fun JSONObject.bilingual(): Bilingual = Bilingual(
    getString("english"),
    getString("spanish"),
)

private fun Bilingual.json(): JSONObject = JSONObject()
.put("english", english)
.put("spanish", spanish)

private fun MuteMuted.json(): JSONObject = JSONObject()
.put("id", id).put("key", key).put("name", name.json()).put("detail", detail)
