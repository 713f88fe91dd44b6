package com.ixlevo

import java.time.LocalDate

/**
 * Exact inputs for the map projection.
 */
internal data class MapRowsScope(
    val dayKey: String,
    val allUpcoming: Boolean,
    val category: String?,
    val today: LocalDate,
    val minute: Long,
    val rulesRevision: Int = 0,
)
