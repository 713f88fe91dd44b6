/*
 * When the effect is disposed, saves the search list's current scroll position and its latest
 * query into SearchScroll.
 */
package com.ixlevo

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class SearchScrollDisposable(
    private val listState: LazyListState,
    private val latestQuery: State<String>
) : DisposableEffectResult {
    override fun dispose() {
        // The State is read at disposal, so this stores the query current at that moment.
        SearchScroll.query = latestQuery.value
        SearchScroll.first = listState.firstVisibleItemIndex
        SearchScroll.offset = listState.firstVisibleItemScrollOffset
    }
}
