package com.ixlevo

/**
 * A day index kept together with the feed, visibility and minute it was built for; [current]
 * hands it back only while all three still match, so a mismatch lets the caller rebuild.
 */
internal data class DayIndexSnapshot(
    val feed: ManagedFeed,
    val visibility: EventVisibility?,
    val minute: Long,
    val index: DayIndex,
) {
    fun current(
        feed: ManagedFeed,
        visibility: EventVisibility?,
        minute: Long,
    ): DayIndex? = index.takeIf {
        // Feed and visibility are compared by identity, so an equal but distinct instance still
        // counts as a mismatch and forces a rebuild.
        this.feed === feed && this.visibility === visibility && this.minute == minute
    }
}
