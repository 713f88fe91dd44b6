package com.ixlevo

/** Display copy of a saved event, stored alongside the bookmark. */
data class SavedSnapshot(val title: Bilingual, val venue: Bilingual, val time: Bilingual, val category: String)
