/*
 * Groups rail rows under a kind and an optional start time, and builds a stable id, a shared-start
 * flag and a one-line summary from those fields.
 */
package com.ixlevo

data class RailGroup(
    val kind: Kind,
    val start: Int?,
    val rows: List<RailRow>,
    val title: String,
    val detail: String,
    val aside: String?,
    val countdown: String? = null,
    val spoken: String? = null,
) {
    /**
     * The kind's raw value joined to the start, so STARTED with a null start gives "started-none".
     */
    val id: String get() = "${kind.raw}-${start ?: "none"}"
    val sharesStart: Boolean get() = start != null && rows.size > 1

    val summary: String get() = when {
        // A countdown takes precedence over every other case, including earlier-started groups,
        // and the dot separator is added only when detail is non-empty.
        countdown != null -> "$title ($countdown)" +
            if (detail.isEmpty()) "" else " \u00b7 $detail"
        // Earlier-started groups list the titles of their rows.
        kind == Kind.EARLIER_STARTED ->
            "$title ($detail: ${rows.joinToString(", ") { it.event.title }})"
        detail.isEmpty() -> title
        else -> "$title ($detail)"
    }

    enum class Kind(val raw: String) {
        ON_NOW("onNow"),
        STARTED("started"),
        UPCOMING("upcoming"),
        CONTINUING("continuing"),
        NO_TIME("noTime"),
        EARLIER_STARTED("earlierStarted"),
        EARLIER_ENDED("earlierEnded"),
        CLOCK("clock"),
    }
}
