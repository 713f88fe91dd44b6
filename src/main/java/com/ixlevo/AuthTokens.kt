/*
 * Credentials for one account, whose expiresAt and accountId AuthSession checks.
 */
package com.ixlevo

import java.time.Instant

class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Instant,
    val accountId: String,
    val provider: String? = null,
    val providerToken: String? = null,
    val providerRefreshToken: String? = null,
) {
    /**
     * String output never includes token values.
     */
    override fun toString(): String = "AuthTokens([redacted])"
}
