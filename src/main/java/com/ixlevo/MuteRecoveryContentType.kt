/*
 * Adapts an item content-type function to indexes by looking up each index in items.
 */
package com.ixlevo

private class MuteRecoveryContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<MuteHiddenEntry>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
