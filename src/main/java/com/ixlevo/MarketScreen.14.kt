package com.ixlevo

import androidx.compose.runtime.MutableState

// State setters used by the market screen's callbacks to store a chosen
// category, period or search text in their remembered state.

private fun setMarketCategory(state: MutableState<MarketCategory>, category: MarketCategory) {
    // Writing value makes composables that read this state recompose.
    state.value = category
}

private fun setMarketPeriod(state: MutableState<MarketPeriod>, period: MarketPeriod) {
    state.value = period
}

private fun setMarketSearch(state: MutableState<String>, query: String) {
    // The query is stored as typed; an empty string is kept.
    state.value = query
}
