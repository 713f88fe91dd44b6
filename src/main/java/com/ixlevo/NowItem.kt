package com.ixlevo

/** The "now" row inside the rail. */
internal data class NowItem(
    val minute: Int,
    override val topGap: Int = 0,
    override val decor: Decor = Decor(),
) : RowItem {
    /**
     * The key is fixed, so the row keeps its identity while [minute] changes.
     */
    override val key: String get() = "rail-now"
}
