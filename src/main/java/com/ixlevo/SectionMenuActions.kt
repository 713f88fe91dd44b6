package com.ixlevo

/** The options menu's four actions. */
class SectionMenuActions(
    val onSearch: () -> Unit,
    val onChooseDate: () -> Unit,
    val onAllUpcoming: () -> Unit,
    val onAboutData: () -> Unit,
)
