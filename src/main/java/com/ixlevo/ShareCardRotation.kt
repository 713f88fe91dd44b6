package com.ixlevo

/**
 * Persists which design the next export starts with, cycling through all
 * designs one export at a time.
 */
class ShareCardRotation(private val store: ShareCardIntStore) {
    private val key = "fulton-instagram-next-design-v1"

    /**
     * floorMod maps any stored int to a valid index. For example, -1 selects the last design.
     */
    val next: ShareCardDesign
        get() = ShareCardDesign.entries[Math.floorMod(
            store.getInt(key),
            ShareCardDesign.entries.size,
        )]

    // Each export advances the cycle to the following design.
    fun didExport() {
        store.putInt(key, (ShareCardDesign.entries.indexOf(next) + 1) % ShareCardDesign.entries.size)
    }
}
