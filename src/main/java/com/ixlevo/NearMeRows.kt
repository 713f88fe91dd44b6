package com.ixlevo

// The list after Near me measures it against the centre.
data class NearMeRows<T>(
    val rows: List<T>,
    // Rows outside the radius.
    val farther: Set<T>,
    val nearCount: Int,
    val total: Int,
    val filtering: Boolean,
) {

    // Only ever true while the list is actually being measured.
    fun isFarther(row: T): Boolean = filtering && row in farther
}
