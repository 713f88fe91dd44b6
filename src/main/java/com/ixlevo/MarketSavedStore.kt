/*
 * Keeps saved listing ids as a sorted JSON array string behind injected read and write functions;
 * of binds them to a private SharedPreferences file.
 */
package com.ixlevo

import android.content.Context

class MarketSavedStore(private val read: () -> String?, private val write: (String) -> Unit) {
    fun load(): Set<String> = MarketRules.savedIds(read())
    /**
     * Re-reads storage on every call, then writes the flipped set.
     */
    fun toggle(id: String): Set<String> {
        val next = MarketRules.toggled(load(), id)
        write(MarketRules.encodedIds(next))
        return next
    }

    companion object {
        const val KEY = "local-market-saved-ids-v1"
        fun of(context: Context): MarketSavedStore {
            val preferences = context.getSharedPreferences("local-market", Context.MODE_PRIVATE)
            return MarketSavedStore({ preferences.getString(KEY, "[]") }, { preferences.edit().putString(KEY, it).apply() })
        }
    }
}
