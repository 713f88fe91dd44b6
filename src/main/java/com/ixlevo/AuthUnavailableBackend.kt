/*
 * AuthBackend that fails every call with a NOT_CONFIGURED AuthException; as AuthSession's default
 * backend, it makes a session built without one report that failure.
 */
package com.ixlevo

import java.time.Instant

class AuthUnavailableBackend : AuthBackend {
    /**
     * Return type Nothing lets each override declare Nothing too.
     */
    private fun unavailable(): Nothing = throw AuthException(AuthFailure.NOT_CONFIGURED)

    override fun exchange(code: String, verifier: String): Nothing = unavailable()

    override fun refresh(tokens: AuthTokens): Nothing = unavailable()

    override fun profile(tokens: AuthTokens, now: Instant): Nothing = unavailable()

    override fun logout(tokens: AuthTokens): Nothing = unavailable()

    override fun deactivate(tokens: AuthTokens): Nothing = unavailable()

    override fun reactivate(tokens: AuthTokens): Nothing = unavailable()

    override fun delete(proof: AuthDeleteProof): Nothing = unavailable()
}
