package com.ixlevo

/**
 * One bar on the board.
 *
 * [layoutEnd] places the bar on the board; the listing's own end stays on [event].
 */
data class LaneBar(
    public val event: ListingSlot,
    public val start: Int,
    public val layoutEnd: Int,
    public val lane: Int,
    public val laneCount: Int,
    public val cluster: Int,
    public val growLimit: Int? = null,
) {
    /**
     * Same as the listing's id.
     */
    public val id: String get() = event.id

    /** Whether the listing states an end. */
    public val endIsListed: Boolean get() = event.end != null

    /** Whether the listing's stated end runs past the bar's layout end. */
    public fun isCut(): Boolean = (event.end ?: layoutEnd) > layoutEnd
    /**
     * Uses the layout end, not the listed end, so a cut bar reads as past while its listing runs
     * on; ending exactly at now counts as past.
     */
    public fun isPast(now: Int): Boolean = layoutEnd <= now
}
