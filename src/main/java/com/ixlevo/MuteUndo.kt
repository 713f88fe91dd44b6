package com.ixlevo

/** Undo entry for a hide or mute, valid until [expiresAt]. */
class MuteUndo(
    val id: String,
    val rule: Any,
    val organizer: Boolean,
    val reinstates: Boolean,
    val expiresAt: Long,
)
