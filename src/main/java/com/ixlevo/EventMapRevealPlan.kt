/*
 * Holds the outcome of reveal: the target ID and the filter-mismatch flag.
 */
package com.ixlevo

data class EventMapRevealPlan(
    val targetID: String?,
    val filterMismatch: Boolean,
)
