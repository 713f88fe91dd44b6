package com.ixlevo

/** One piece of the lane. Nothing here carries a y. */
sealed class PlanPiece {
    /**
     * Being data classes, pieces with equal fields compare equal, so two Hour pieces for the same
     * minute are interchangeable.
     */
    data class Hour(val minute: Int) : PlanPiece()
    data class Now(val minute: Int) : PlanPiece()
    /**
     * Gap stores both minute bounds as given; nothing here checks that from is at or before to.
     */
    data class Gap(val from: Int, val to: Int) : PlanPiece()
    data class BandHeader(val text: String, val continuing: Boolean) : PlanPiece()
    data class Pill(val slot: ListingSlot, val note: String, val position: Int) : PlanPiece()
    data class BandMore(val count: Int, val continuing: Boolean) : PlanPiece()
    /**
     * Unlike Pill, Row carries its time as a ready-made string plus a stripId.
     */
    data class Row(
        val slot: ListingSlot,
        val note: String,
        val separated: Boolean,
        val quiet: Boolean,
        val time: String,
        val stripId: Int,
    ) : PlanPiece()
    /**
     * Strip, Continues and Less each wrap a LaneOverflow; only Strip adds an expanded flag.
     */
    data class Strip(val overflow: LaneOverflow, val expanded: Boolean) : PlanPiece()
    data class Bar(
        val slot: ListingSlot,
        val details: List<String>,
        val endListed: Boolean,
        val past: Boolean,
    ) : PlanPiece()
    data class Continues(val overflow: LaneOverflow) : PlanPiece()
    data class Less(val overflow: LaneOverflow) : PlanPiece()
    data class Footer(val text: String) : PlanPiece()
}
