/*
 * Collects the ids of events whose issues array has an entry starting with "Approximate location".
 * Any parse failure or unexpected JSON shape gives an empty set instead of an exception.
 */
package com.ixlevo

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object ApproximateLocations {
    fun ids(acceptedJson: String): Set<String> =
        runCatching {
            // Input that is not an object, or has no events array, returns an empty set.
            val events = (JSONTokener(acceptedJson).nextValue() as? JSONObject)?.opt("events") as? JSONArray
                ?: return emptySet()
            buildList {
                for (index in 0 until events.length()) {
                    // Entries that are not objects, or lack a string id or an issues array, are
                    // skipped.
                    val event = events.opt(index) as? JSONObject ?: continue
                    val id = event.opt("id") as? String ?: continue
                    val issues = event.opt("issues").let { it as? JSONArray } ?: continue
                    // Keep only events that have at least one "Approximate location" issue
                    if ((0 until issues.length()).any { issueIndex ->
                            (issues.opt(issueIndex) as? String)?.startsWith("Approximate location") == true
                        }
                    ) add(id)
                }
            }.toSet()
        }.getOrDefault(emptySet())
}
