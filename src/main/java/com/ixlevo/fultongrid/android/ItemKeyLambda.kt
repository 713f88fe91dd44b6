package com.ixlevo.fultongrid.android

// Maps a list index to the key of the item at that index.
class ItemKeyLambda(
    private val keyOf: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, and the key depends on the item, not the index.
     */
    override fun invoke(index: Int): Any? = keyOf(items[index])
}
