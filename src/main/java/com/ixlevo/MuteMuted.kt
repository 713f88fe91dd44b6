/*
 * Immutable value holding a muted entry's id, key, Bilingual name and detail text.
 */
package com.ixlevo

data class MuteMuted(
    val id: String,
    val key: String,
    val name: Bilingual,
    val detail: String,
)
