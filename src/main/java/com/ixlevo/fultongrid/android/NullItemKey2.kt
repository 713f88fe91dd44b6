/*
 * A function that ignores its argument and returns null for every item.
 */
package com.ixlevo.fultongrid.android

internal object NullItemKey2 : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
