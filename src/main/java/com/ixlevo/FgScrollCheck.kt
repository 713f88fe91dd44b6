package com.ixlevo

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import com.ixlevo.fultongrid.android.MapListScrollCheck

/** The map list's [MapListScrollCheck] as the predicate that snapshotFlow's first() takes. */
internal fun fgScrollCheck(
    state: MapScreenState,
    selection: EventMapSelectionRequest,
    allowedIDs: Set<String>,
    progress: EventMapScrollProgress,
): suspend (LazyListLayoutInfo) -> Boolean = MapListScrollCheck(state, selection, allowedIDs, progress)::invoke
