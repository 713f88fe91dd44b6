/*
 * Holds a date already split into four display strings.
 */
package com.ixlevo

data class ShareDateParts(
    val weekday: String,
    val month: String,
    val day: String,
    val year: String,
)
