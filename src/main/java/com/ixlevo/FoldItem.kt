package com.ixlevo

/** The show-ended fold row; its key is fixed. */
data class FoldItem(val count: Int, override val topGap: Int = 0, override val decor: Decor = Decor()) : RowItem {
    /**
     * The key ignores count, so the row keeps one identity as count changes.
     */
    override val key: String
        get() = "rail-show-ended"
}
