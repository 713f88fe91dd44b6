/*
 * Runs a two-step browser sign-in that uses PKCE. begin checks the base and callback URIs, makes a
 * random verifier and state, and returns an authorize URL together with an AuthBrowserPending
 * record. The caller must keep that record and later pass it to consume with the URI the browser
 * came back on. consume checks the time window, the target and the state, then returns the code
 * together with the verifier.
 */
package com.ixlevo

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64

object AuthBrowserFlow {
    /**
     * Draws 48 bytes from a new SecureRandom and encodes them as unpadded base64url, which always
     * gives 64 characters because 48 bytes split evenly into 3-byte groups.
     */
    private fun random(): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val bytes = ByteArray(48)
        SecureRandom().nextBytes(bytes)
        return encoder.encodeToString(bytes)
    }

    fun begin(
        base: URI,
        callback: URI,
        provider: String,
        now: Instant,
        purpose: AuthBrowserPurpose,
        account: String?,
    ): Pair<URI, AuthBrowserPending> {
        // The base must be https with a host and no user info, query or fragment, because the
        // authorize path and query are appended to its string form.
        require(base.scheme == "https" && base.host != null && base.userInfo == null && base.rawQuery == null && base.rawFragment == null)
        // Callback schemes http, file, content and javascript are refused; any other scheme passes
        // if it has a host and no query, fragment or user info, so the state query added below is
        // its only query.
        require(callback.scheme == "https" || callback.scheme !in listOf("http", "file", "content", "javascript"))
        require(callback.scheme != null && callback.host != null && callback.rawQuery == null && callback.rawFragment == null && callback.userInfo == null)
        // Only these two provider strings pass, and they go into the URL unencoded.
        require(provider == "google" || provider == "apple")
        // The first random value is the PKCE verifier and the second is the state; both are kept
        // only in the returned record.
        val pending = AuthBrowserPending(
            random(),
            random(),
            now,
            purpose,
            account,
        )
        // PKCE challenge: unpadded base64url of the verifier's SHA-256 digest
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(pending.verifier.toByteArray(Charsets.US_ASCII)),
        )
        // The redirect is percent-encoded again as redirect_to, so its own ? and = stay inside the
        // outer query.
        val redirect = callback.toASCIIString() + "?state=" + urlEncode(pending.state)
        // A 64-character verifier hashes to 32 bytes, which gives a 43-character challenge that
        // needs no escaping; trailing slashes on base are trimmed so the path joins with a single
        // slash.
        val start = URI("${base.toString().trimEnd('/')}/auth/v1/authorize?provider=$provider&redirect_to=${urlEncode(redirect)}&code_challenge=$challenge&code_challenge_method=s256")
        return start to pending
    }

    fun consume(callback: URI, incoming: URI, pending: AuthBrowserPending, now: Instant): AuthBrowserExchange {
        // The window is from creation up to, but not including, 300 seconds later: created at
        // 12:00:00 passes at 12:04:59 and fails at exactly 12:05:00, and a clock earlier than
        // creation also fails.
        if (now < pending.created || now >= pending.created.plusSeconds(300) || incoming.scheme != callback.scheme || incoming.rawAuthority != callback.rawAuthority || incoming.rawPath != callback.rawPath || incoming.rawFragment != null) {
            throw AuthException(AuthFailure.INVALID_RESPONSE)
        }
        // A missing query becomes one empty key; each pair splits only at its first =, and groupBy
        // keeps repeated keys as lists.
        val values = (incoming.rawQuery ?: "").split('&').map {
            val parts = it.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }.groupBy({ it.first }, { it.second })
        val state = values["state"]?.singleOrNull()
        val code = values["code"]?.singleOrNull()
        // singleOrNull rejects a state or code that is repeated or absent, and
        // MessageDigest.isEqual compares the state in constant time.
        if ("error" in values || state == null || !MessageDigest.isEqual(state.toByteArray(), pending.state.toByteArray()) || code.isNullOrBlank() || code.length > 4_096) {
            throw AuthException(AuthFailure.INVALID_RESPONSE)
        }
        return AuthBrowserExchange(code, pending.verifier, pending.purpose, pending.accountId)
    }

    private fun urlEncode(value: String) = URLEncoder.encode(value, "UTF-8")
}
