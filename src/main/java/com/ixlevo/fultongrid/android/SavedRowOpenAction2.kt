/*
 * Calls onOpen with the row's id and day, but only when it is navigable and has a day.
 */
package com.ixlevo.fultongrid.android

import com.ixlevo.SavedRowModel

internal class SavedRowOpenAction2(
    private val model: SavedRowModel,
    private val onOpen: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (model.navigable) model.day?.let { onOpen(model.id, it) }
    }
}
