/*
 * Turns a per-item key function into the index-based form, reading items[index].
 */
package com.ixlevo.fultongrid.android

internal class ItemKeyLookup<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * An index outside items throws; there is no fallback key.
     */
    override operator fun invoke(index: Int): Any {
        val item = items[index]
        return key.invoke(item)
    }
}
