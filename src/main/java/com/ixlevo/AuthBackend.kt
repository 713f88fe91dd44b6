/*
 * Declares the server calls for the auth flow: code-and-verifier exchange, token refresh, profile
 * lookup, logout, deactivation, reactivation and proof-based deletion.
 */
package com.ixlevo

import java.time.Instant

interface AuthBackend {
    fun exchange(code: String, verifier: String): AuthTokens
    fun refresh(tokens: AuthTokens): AuthTokens
    fun profile(tokens: AuthTokens, now: Instant): AuthProfile
    fun logout(tokens: AuthTokens)
    fun deactivate(tokens: AuthTokens)
    fun reactivate(tokens: AuthTokens)
    fun delete(proof: AuthDeleteProof): AuthDeleteReceipt
}
