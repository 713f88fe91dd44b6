package com.ixlevo

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.LocalDate

/** Content of one row in the Saved list, with its mute note when follows are shown. */
class SavedListItemContent(
    private val items: List<ResolvedSavedItem>,
    private val upcoming: NearMeRows<ResolvedSavedItem>,
    private val spanish: Boolean,
    private val outlinedId: String?,
    private val outline: Animatable<Float, *>,
    private val onOpen: (Event, LocalDate) -> Unit,
    private val onRemove: (SavedEntry) -> Unit,
    private val saved: SavedEvents,
    private val cell: Modifier,
    private val follow: YouFollow?,
    private val now: Instant,
    private val nearMe: NearMeHandle,
    private val feed: ManagedFeed,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; any other value throws here.
        val item = items[index]
        val farther = upcoming.isFarther(item)
        val model = savedListSheetRow(spanish, now, saved, handle = nearMe, item, far = farther)
        // Only the row whose entry id equals outlinedId follows the outline animation; every other
        // row gets alpha 0.
        val alpha = if (item.entry.id == outlinedId) outline.value else 0f
        // Keyed on model and callback, so a recomposed row never opens a stale model; the action
        // object is reused while both stay the same.
        val onOpenAction = remember(item, onOpen) { OpenRowAction(item, onOpen) }
        val onRemoveAction = remember(item, onRemove, saved) { RemoveRowAction(item, onRemove, saved) }

        SavedListRow(model, spanish, alpha, onOpenAction, onRemoveAction, cell.nearMeDimmed(farther))

        // Mute note below the row, only for navigable rows while follows are known.
        if (follow != null && model.navigable) {
            // Uses the same cell modifier as the row, so the note lines up under it.
            Box(modifier = cell, contentAlignment = Alignment.TopStart) {
                SavedMuteNote(follow, feed, model.id, model.day, spanish, now)
            }
        }
    }
}

/** The resolved event and its day, or null when the row cannot be opened. */
internal fun ResolvedSavedItem.openEvent(): Pair<Event, LocalDate>? =
    event?.let { e -> day?.let { e to LocalDate.parse(it) } }

/** Tap-to-open action for a row. */
private class OpenRowAction(
    private val model: ResolvedSavedItem,
    private val onOpen: (Event, LocalDate) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // When openEvent gives null, the tap does nothing.
        model.openEvent()?.let { (event, day) -> onOpen(event, day) }
    }
}

/** Remove-this-row action for a row. */
private class RemoveRowAction(
    private val model: ResolvedSavedItem,
    private val onRemove: (SavedEntry) -> Unit,
    private val saved: SavedEvents,
) : () -> Unit {
    override fun invoke() {
        onRemove(model.entry)
    }
}
