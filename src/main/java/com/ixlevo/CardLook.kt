package com.ixlevo

/** Per-surface card presentation: the card parameters that vary across surfaces. */
data class CardLook(
    val quiet: Boolean = false,
    val grayed: Boolean = false,
    val farther: Boolean = false,
    val nextLine: Boolean = false,
    /** Optional one-off time text for the card. */
    val time: String? = null,
    /** Optional replacement for the card's note line. */
    val noteOverride: String? = null,
    /** Optional number for the card's map label. */
    val mapNumber: Int? = null,
    val mapSelected: Boolean = false,
)
