/*
 * Holds an entry together with a list index, a token and an expiry timestamp.
 */
package com.ixlevo

class SavedEntryUndo(
    val token: String,
    val entry: SavedEntry,
    val index: Int,
    val expiresAt: Long,
)
