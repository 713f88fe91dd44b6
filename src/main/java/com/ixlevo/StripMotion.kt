package com.ixlevo

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Both keyed animation maps, seeded as fully settled for the keys that are already open.
 */
private class StripMotion(open: Set<Int>) {
    /**
     * Both maps start with exactly the keys in open, at 1f. Any other key is absent until added.
     */
    val fraction: SnapshotStateMap<Int, Float> = mutableStateMapOf<Int, Float>().apply { open.forEach { put(it, 1f) } }
    val alpha: SnapshotStateMap<Int, Float> = mutableStateMapOf<Int, Float>().apply { open.forEach { put(it, 1f) } }
}
