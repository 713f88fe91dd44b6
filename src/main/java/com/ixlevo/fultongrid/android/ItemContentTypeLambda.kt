package com.ixlevo.fultongrid.android

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLambda(
    private val itemContentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException from the list lookup.
     */
    override fun invoke(index: Int): Any? = itemContentType(items[index])
}
