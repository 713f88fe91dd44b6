/*
 * Integer storage keyed by string, where ShareCardRotation keeps its next-design index.
 */
package com.ixlevo

interface ShareCardIntStore {
    fun getInt(key: String): Int
    fun putInt(key: String, value: Int)
}
