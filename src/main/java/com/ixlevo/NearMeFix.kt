package com.ixlevo

/** One "near me" position from any location provider, reduced to plain numbers. */
data class NearMeFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double?,
    val ageMillis: Long,
)
