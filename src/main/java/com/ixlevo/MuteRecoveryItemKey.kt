/*
 * Adapts an item key function to indexes by looking up each index in items.
 */
package com.ixlevo

private class MuteRecoveryItemKey(
    private val key: (Any) -> Any,
    private val items: List<MuteHiddenEntry>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
