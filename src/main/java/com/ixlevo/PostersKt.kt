/*
 * Holds poster limits and the URL check: https only, a listed host, no user info, port 443 or
 * unset; parse errors give false.
 */
package com.ixlevo

import java.net.URI

private val posterHosts = setOf("posters-one.example", "posters-two.example")

internal const val POSTER_MAX_WIDTH = 1_080

internal const val POSTER_MAX_BYTES = 6_000_000

fun posterAllowed(url: String?): Boolean = url != null && runCatching {
    val parsed = URI(url)
    parsed.scheme == "https" && parsed.host in posterHosts && parsed.userInfo == null && (parsed.port == -1 || parsed.port == 443)
}.getOrDefault(false)
