/*
 * Pairs a listing slot with a note and a past flag, taking its id from the slot.
 */
package com.ixlevo

data class RailRow(val event: ListingSlot, val note: String, val isPast: Boolean) {
    val id: String get() = event.id
}
