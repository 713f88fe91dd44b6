/*
 * Pairs a hidden rule with an optional event, a day and an upcoming flag.
 */
package com.ixlevo

data class MuteHiddenEntry(
    val rule: MuteHidden,
    val event: Event?,
    val day: String,
    val upcoming: Boolean,
)
