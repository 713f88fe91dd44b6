/*
 * A click action that holds a row model, a remove callback and saved events.
 */
package com.ixlevo.fultongrid.android

import com.ixlevo.SavedEvents
import com.ixlevo.SavedRowModel
import com.ixlevo.removeSavedRow

internal class SavedRowRemoveAction2(
    private val model: SavedRowModel,
    private val onRemove: (List<String>) -> Unit,
    private val saved: SavedEvents,
) : () -> Unit {
    /**
     * Hands all three to removeSavedRow each time it is invoked.
     */
    override fun invoke() {
        removeSavedRow(model, onRemove, saved)
    }
}
