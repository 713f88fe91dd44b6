package com.ixlevo

/** A placed piece: its key, slot, and piece. */
data class PlanItem(val key: String, val slot: PlanSlot, val piece: PlanPiece)
