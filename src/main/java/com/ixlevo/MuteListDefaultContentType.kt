/*
 * Content-type function that returns null for any item it is given.
 */
package com.ixlevo

private object MuteListDefaultContentType : (Any) -> Any? {
    override fun invoke(o: Any): Any? {
        return null
    }
}
