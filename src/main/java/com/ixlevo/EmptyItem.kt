package com.ixlevo

/**
 * A placeholder row with default decor and no top gap.
 */
internal object EmptyItem : RowItem {
    override val key = "empty"
    /**
     * A new default Decor is built on every read, not stored once.
     */
    override val decor: Decor
        get() = Decor()
    override val topGap = 0
}
