package com.ixlevo

/** The marker for the bars of a cluster that got no lane of their own. */
public data class LaneOverflow(
    public val cluster: Int,
    public val clusterStart: Int,
    public val clusterEnd: Int,
    public val hidden: List<LaneBar>,
) {
    /** The earliest hidden start, or the cluster's start when nothing is hidden. */
    public val start: Int
        get() = hidden.minOfOrNull { it.start } ?: clusterStart

    /**
     * Follows start, so two markers whose earliest hidden bar starts at the same minute share an id.
     */
    public val id: Int get() = start

    public val count: Int get() = hidden.size

    /**
     * Spanish text is returned when spanish is true, English otherwise.
     */
    public fun starts(spanish: Boolean = false): String {
        val first = start
        // The latest hidden start, wherever it sits in the list; with nothing hidden it falls back
        // to start, giving the single-time wording.
        val last = hidden.maxOfOrNull { it.start } ?: start
        // Also true when several hidden bars share one start.
        return if (first == last) {
            TimeText.pick(spanish, "more at ${TimeText.clock(first)}", "más ${TimeText.at(first, true)}")
        } else {
            TimeText.pick(
                spanish,
                "more from ${TimeText.clock(first)} to ${TimeText.clock(last)}",
                "más de ${TimeText.article(first)} ${TimeText.clock(first, true)} ${TimeText.at(last, true)}",
            )
        }
    }

    /** The hidden count followed by the starts. */
    public fun strip(spanish: Boolean = false): String = "+$count ${starts(spanish)}"

    /** Says that the lanes from the cluster's start continue below. */
    public fun continues(spanish: Boolean = false): String =
        TimeText.pick(
            spanish,
            "Lanes from ${TimeText.clock(clusterStart)} continue below",
            "Los carriles desde ${TimeText.article(clusterStart)} ${TimeText.clock(clusterStart, true)} siguen abajo",
        )
}
