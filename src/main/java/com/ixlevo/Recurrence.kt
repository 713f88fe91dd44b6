/*
 * Holds weekday and ordinal lists, optional string bounds and a Bilingual label.
 */
package com.ixlevo

data class Recurrence(
    val weekdays: List<Int>,
    val ordinals: List<Int>,
    val validFrom: String?,
    val validThrough: String?,
    val label: Bilingual,
)
