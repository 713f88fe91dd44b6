package com.ixlevo.fultongrid.android

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import com.ixlevo.EventMapScrollDecision
import com.ixlevo.EventMapScrollProgress
import com.ixlevo.EventMapSelectionRequest
import com.ixlevo.MapScreenState
import com.ixlevo.RectDp

// Reports whether the map list's scroll toward the linked target row is
// complete. When the link doesn't permit the request there is nothing to
// scroll to, so the check counts as done.
internal class MapListScrollCheck(
    private val state: MapScreenState,
    private val current: EventMapSelectionRequest,
    private val allowedIDs: Set<String>,
    private val progress: EventMapScrollProgress,
) {
    suspend operator fun invoke(info: LazyListLayoutInfo): Boolean {
        if (!state.link.permits(current, allowedIDs)) return true
        // This must match the key the list gives the linked row, or the target is never found
        // among visible items.
        val linked = info.visibleItemsInfo.firstOrNull { it.key == "linked|${current.targetID}" }
        val east = info.viewportSize.width.toDouble()
        val top = info.viewportStartOffset.toDouble()
        val bottom = info.viewportEndOffset.toDouble()
        val viewport = RectDp(0.0, top, east, bottom - top)
        // A strip one unit tall just past the viewport's end. With offsets 0 and 800 it sits at y
        // 801.
        val extentMarker = RectDp(0.0, bottom + 1, east, 1.0)
        // This is null while the linked row isn't among the visible items.
        val targetVisible = linked?.let {
            RectDp(0.0, it.offset.toDouble(), east, it.size.toDouble())
        }
        val completed = progress.update(
            next = current,
            row = targetVisible,
            viewport = viewport,
            sheet = extentMarker,
            hasProxy = true,
        )
        return completed == EventMapScrollDecision.COMPLETE
    }
}
