package com.ixlevo

/** Inputs of an auto-fit — it reframes only when an input changes. */
data class MapFitKey(val dayKey: String, val allUpcoming: Boolean, val category: String?)
