/*
 * A closing text row, with a default top gap of 24.
 */
package com.ixlevo

/** The quiet end-of-list line. */
data class FooterItem(
    val text: String,
    override val topGap: Int = 24,
    override val decor: Decor = Decor(),
) : RowItem {

    /**
     * Constant, so every footer shares this key.
     */
    override val key: String get() = "list-end"
}
