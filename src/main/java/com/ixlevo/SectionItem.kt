package com.ixlevo

/** A section row: its text, optionally a heading, with its top gap and decoration. */
data class SectionItem(override val key: String, val tagKey: String, val text: String, val heading: Boolean, override val topGap: Int = 0, override val decor: Decor = Decor()) : RowItem
