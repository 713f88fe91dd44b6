/*
 * Near-me toggle state; off disables it with no center and a no-op toggle.
 */
package com.ixlevo

data class MarketNearMe(
    val enabled: Boolean,
    val center: NearMeFix?,
    val title: String,
    val onToggle: () -> Unit,
) {
    companion object {
        val off = MarketNearMe(false, null, "", {})
    }
}
