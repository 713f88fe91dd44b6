package com.ixlevo

/** Category picker state: per-category counts, the total, the current selection and its callback. */
internal class Picker(
    val counts: List<CategoryCount>,
    val total: Int,
    val selected: Category?,
    val spanish: Boolean,
    val onSelect: (Category?) -> Unit,
)
