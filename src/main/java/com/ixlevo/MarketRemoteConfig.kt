/*
 * Carries the catalog and portal endpoints, and builds website links on the portal config's host,
 * falling back to a fixed host when that URL fails the https and domain check.
 */
package com.ixlevo

import java.net.URI

data class MarketRemoteConfig(
    val catalogUrl: String,
    val catalogKey: String,
    val portalConfigUrl: String,
) {
    fun websiteUrl(path: String): String {
        val host = runCatching { URI(portalConfigUrl).host }.getOrNull()
            ?.takeIf { allowedPortalConfig(portalConfigUrl) }
            ?: "marketportal.example"
        return "https://$host$path"
    }

    companion object {
        val established = MarketRemoteConfig(
            catalogUrl = "https://catalog.example/rest/v1/rpc/fg_local_market_catalog",
            catalogKey = "YOUR_CATALOG_KEY",
            portalConfigUrl = "https://staging.marketportal.example/manage-config.json",
        )

        fun allowedPortalConfig(value: String): Boolean = runCatching {
            val uri = URI(value)
            val host = uri.host ?: return false
            // Only https on the portal domain or one of its subdomains passes; a malformed URI or
            // a missing host yields false.
            uri.scheme == "https" && (host == "marketportal.example" || host.endsWith(".marketportal.example"))
        }.getOrDefault(false)
    }
}
