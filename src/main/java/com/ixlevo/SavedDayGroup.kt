package com.ixlevo

/** One saved-list day group: its key, section header, and rows. */
data class SavedDayGroup<T>(val day: String, val title: String, val rows: List<T>)
