package com.ixlevo

/**
 * One provider-attribution entry: the provider's name and its URL.
 */
data class DiscoveryCredit(
    val provider: String,
    val url: String,
)
