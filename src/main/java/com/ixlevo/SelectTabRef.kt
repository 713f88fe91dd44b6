/*
 * Wraps map, map-rise, tab and search-query state as a one-argument function that hands the chosen
 * tab to selectTab.
 */
package com.ixlevo

import androidx.compose.runtime.MutableState

// Callable reference to AppRoot's selectTab
private class SelectTabRef(
    private val mapState: MapScreenState,
    private val mapRise: MapRiseState,
    private val tab: MutableState<AppTab>,
    private val searchQuery: MutableState<String?>,
) : (AppTab) -> Unit {
    /**
     * The next tab goes last, after the four held states, so every call works on the same state
     * objects.
     */
    override fun invoke(next: AppTab) {
        selectTab(
            mapState,
            mapRise,
            tab,
            searchQuery,
            next,
        )
    }
}
