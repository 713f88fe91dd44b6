package com.ixlevo

/** A rail group's section header with its dot. */
data class HeaderItem(
    val group: RailGroup,
    val dot: Dot,
    override val topGap: Int = 0,
    override val decor: Decor = Decor(),
) : RowItem {

    /**
     * The key comes from the group id, so each group can have only one header.
     */
    override val key: String get() = "rail-header-${group.id}"
}
