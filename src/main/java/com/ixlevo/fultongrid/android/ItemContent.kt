/*
 * Renders the item at one index of a lazy list. It checks whether past counts the item as farther,
 * builds a row model from that and the shared inputs, then draws the row with remembered open and
 * remove actions. The same model feeds both the row and the optional note, so they share its id,
 * day and navigable flag.
 */
package com.ixlevo.fultongrid.android

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ixlevo.EaseOut
import com.ixlevo.ManagedFeed
import com.ixlevo.NearMeHandle
import com.ixlevo.NearMeRows
import com.ixlevo.ResolvedSavedItem
import com.ixlevo.SavedEvents
import com.ixlevo.SavedListRow
import com.ixlevo.SavedMuteNote
import com.ixlevo.YouFollow
import com.ixlevo.nearMeDimmed
import com.ixlevo.savedListSheetRow
import java.time.Instant

// One saved item of the list: the row itself and, for followed rows that can be
// opened, the mute note below it.
internal class ItemContent(
    private val items: List<ResolvedSavedItem>,
    private val past: NearMeRows<ResolvedSavedItem>,
    private val spanish: Boolean,
    private val onOpen: (String, String) -> Unit,
    private val onRemove: (List<String>) -> Unit,
    private val saved: SavedEvents,
    private val cell: Modifier,
    private val reduce: Boolean,
    private val follow: YouFollow?,
    private val now: Instant,
    private val nearMe: NearMeHandle?,
    private val feed: ManagedFeed
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items.get(index)
        // This flag both goes into the model and dims the cell through nearMeDimmed.
        val farther = past.isFarther(item)
        val model = savedListSheetRow(spanish, now, saved, nearMe, item, farther)
        // Each action is remembered against its inputs, so recompositions reuse one instance. The
        // action classes don't override equals, so a new instance would never equal the old one.
        SavedListRow(
            model,
            spanish,
            0f,
            remember(model, onOpen) { SavedRowOpenAction2(model, onOpen) },
            remember(model, onRemove, saved) { SavedRowRemoveAction2(model, onRemove, saved) },
            cell.nearMeDimmed(farther).then(
                // Item animations are skipped when motion is reduced.
                if (reduce) Modifier
                else with(scope) {
                    // Only fading in and out is animated, 200 ms each; a null placementSpec means
                    // rows are not animated when they move.
                    Modifier.animateItem(
                        fadeInSpec = tween(200, easing = EaseOut),
                        placementSpec = null,
                        fadeOutSpec = tween(200, easing = EaseOut),
                    )
                }
            ),
        )
        // The note gets the plain cell modifier, without the dimming or item animation.
        if (follow != null && model.navigable) {
            Box(cell) {
                SavedMuteNote(follow, feed, model.id, model.day, spanish, now)
            }
        }
    }
}
