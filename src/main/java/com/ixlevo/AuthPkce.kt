/*
 * Runs the PKCE part of a provider sign-in. authorize stores a fresh random verifier and returns
 * an authorize URL carrying the verifier's SHA-256 challenge and the callback. consume takes that
 * verifier once and returns it with the single code from a matching callback, and cancel drops it.
 * The three methods share the verifier under the instance lock, so each authorize makes any
 * earlier callback unusable.
 */
package com.ixlevo

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class AuthPkce(private val callback: URI, private val base: URI) {
    private var verifier: String? = null
    /**
     * The base must be HTTPS with a host and no user info, query or fragment, and the callback
     * needs a host and no query or fragment.
     */
    init {
        require(base.scheme == "https" && base.host != null && base.userInfo == null &&
            base.rawQuery == null && base.rawFragment == null)
        require(callback.host != null && callback.rawQuery == null && callback.rawFragment == null)
    }

    // Replacing the mutable verifier closes the earlier callback instead of leaving it consumable indefinitely.
    @Synchronized
    fun authorize(provider: String): URI {
        require(provider == "google" || provider == "apple")
        // 48 random bytes encode to a 64-character unpadded base64url verifier.
        val bytes = ByteArray(48).also { SecureRandom().nextBytes(it) }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val current = encoder.encodeToString(bytes).also { verifier = it }
        val challenge = encoder.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(current.toByteArray(Charsets.US_ASCII)),
        )
        val redirect = callback.toString().redirectEncode()
        return URI("${base.toString().trimEnd('/')}/auth/v1/authorize?provider=$provider" +
            "&redirect_to=$redirect&code_challenge=$challenge&code_challenge_method=s256")
    }

    private fun String.redirectEncode(): String = URLEncoder.encode(this, "UTF-8")

    @Synchronized
    fun consume(uri: URI): Pair<String, String> {
        // PKCE is single-use even when the callback is malformed or hostile.
        val expected = verifier ?: throw AuthException(AuthFailure.CANCELLED)
        verifier = null
        // Only the exact callback origin may complete an exchange.
        if (uri.scheme != callback.scheme || uri.rawAuthority != callback.rawAuthority ||
            uri.rawPath != callback.rawPath || uri.rawFragment != null) {
            throw AuthException(AuthFailure.INVALID_RESPONSE)
        }
        // An entry without '=' stays a single element, so a bare code key fails the size check
        // below, and an empty query yields no code at all.
        val parameters = uri.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
        val codes = parameters.filter { it[0] == "code" }
        val hasError = parameters.any { it[0] == "error" }
        if (hasError || codes.size != 1 || codes[0].size != 2) throw AuthException(AuthFailure.INVALID_RESPONSE)
        val code = URLDecoder.decode(codes[0][1], "UTF-8")
        if (code.isBlank() || code.length > 4096) throw AuthException(AuthFailure.INVALID_RESPONSE)
        return code to expected
    }

    @Synchronized
    fun cancel() {
        verifier = null
    }
}
