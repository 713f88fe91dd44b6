package com.ixlevo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue

/**
 * The plan screen's expanded lanes and band as one observable state.
 */
internal class PlanStrips(
    open: Set<Int> = emptySet(),
    bandExpanded: Boolean = false,
) {
    /** Lanes whose time list is expanded. */
    var open: Set<Int> by mutableStateOf(open)

    /** Whether the band is expanded. */
    var bandExpanded: Boolean by mutableStateOf(bandExpanded)

    /**
     * Save and restore share one order: lanes at index 0, the flag at index 1. The set is copied
     * into a list for saving, so lane order is not kept.
     */
    companion object {
        /** Saves the open lanes and the band flag as a two-item list. */
        val Saver: Saver<PlanStrips, Any> = listSaver(
            save = { listOf(ArrayList(it.open), it.bandExpanded) },
            restore = { PlanStrips(open = (it[0] as List<Int>).toSet(), bandExpanded = it[1] as Boolean) },
        )
    }
}
