/*
 * Row item pairing an event with its day, texts and card display flags, plus layout spacing and
 * decor.
 */
package com.ixlevo

internal data class CardItem(
    val day: String,
    val event: Event,
    val note: String,
    val time: String?,
    val next: String?,
    val schedule: String?,
    val quiet: Boolean,
    val grayed: Boolean,
    val farther: Boolean,
    val inset: Int,
    val keyPrefix: String = "row",
    override val topGap: Int = 0,
    override val decor: Decor = Decor(),
) : RowItem {
    /**
     * Combines prefix, day and event id, so one event can fill several rows with distinct keys.
     */
    override val key: String get() = "$keyPrefix|$day|${event.id}"
}
