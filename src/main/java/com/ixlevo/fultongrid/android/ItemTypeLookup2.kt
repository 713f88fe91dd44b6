/*
 * Turns a per-item content-type function into the index-based form, nullable results included.
 */
package com.ixlevo.fultongrid.android

internal class ItemTypeLookup2<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType.invoke(item)
    }
}
