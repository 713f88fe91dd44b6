package com.ixlevo

/** Parent data a plan child carries into measurement: its key, its slot and an optional `wanted` mapping. */
internal class PlanChildData(
    val key: String,
    val slot: PlanSlot,
    val wanted: ((Float) -> Float?)? = null,
)
