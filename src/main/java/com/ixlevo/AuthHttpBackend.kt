/*
 * Talks to an auth and REST service over HTTPS. Each public operation builds a JSON call through
 * request, which adds the publishable key or a bearer token, sends it through the injected
 * transport and turns failures and status codes into AuthException. Token replies go through
 * parseTokens, which validates them and confirms the account with a second call to the user
 * endpoint before building AuthTokens. Profile reads turn a single row into a status and an
 * optional founders lease. Deletion is sent to the website host rather than the base host.
 */
package com.ixlevo

import java.net.URI
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal class AuthHttpBackend(
    private val base: URI,
    private val publicKey: String,
    private val website: URI,
    private val transport: AuthTransport = AuthHttpsTransport(),
    private val clock: () -> Instant = { Instant.now() },
) : AuthBackend {
    init {
        // Both hosts must be bare https URIs with no credentials, query or fragment, because
        // request appends paths to them as plain strings.
        require(base.scheme == "https" && base.host != null && base.userInfo == null && base.rawQuery == null && base.rawFragment == null)
        require(website.scheme == "https" && website.host != null && website.userInfo == null && website.rawQuery == null &&
            website.rawFragment == null)
        // Rejects blank keys and keys with the secret prefix; the check below then admits only the
        // publishable prefix.
        require(publicKey.isNotBlank() && !publicKey.startsWith("sb_secret_"))
        require(publicKey.startsWith("sb_publishable_"))
    }

    // Sends one call and returns the body of a 2xx reply. web selects the website host and leaves
    // out the apikey header. mutation marks calls whose outcome is uncertain after a transport
    // error or a 5xx reply; these raise UNKNOWN_OUTCOME instead of OFFLINE or REFUSED.
    private fun request(
        path: String,
        method: String = "POST",
        token: String? = null,
        body: JSONObject? = null,
        web: Boolean = false,
        mutation: Boolean = false,
    ): String {
        val headers = mutableMapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
        )
        if (!web) headers["apikey"] = publicKey
        token?.let { headers["Authorization"] = "Bearer $it" }
        val reply = try {
            // Trailing slashes on the host URI are trimmed so exactly one slash separates it from
            // path, which may carry its own query string.
            transport.send(((if (web) website else base).toString().trimEnd('/') + "/$path").let(::URI), method, headers, body?.toString())
        } catch (failure: AuthException) {
            throw failure
        } catch (_: Exception) {
            throw AuthException(if (mutation) AuthFailure.UNKNOWN_OUTCOME else AuthFailure.OFFLINE)
        }
        // The order of checks matters: 403 means re-authentication only for website calls, and 401
        // means an expired token for any call. Other non-2xx codes are refused, except a 5xx on a
        // mutation, so a 503 on logout gives UNKNOWN_OUTCOME.
        if (reply.status == 403 && web) throw AuthException(AuthFailure.RECENT_SIGN_IN_REQUIRED)
        if (reply.status == 401) throw AuthException(AuthFailure.EXPIRED)
        if (reply.status !in 200..299) throw AuthException(if (mutation && reply.status >= 500) AuthFailure.UNKNOWN_OUTCOME else AuthFailure.REFUSED)
        return reply.body
    }

    private fun parseTokens(body: String): AuthTokens = try {
        val json = JSONObject(body)
        val access = json.getString("access_token")
        val refresh = json.getString("refresh_token")
        val ttl = json.getLong("expires_in")
        val id = json.getJSONObject("user").getString("id")
        // Fails when either token is blank, when the lifetime is outside 1 to 604800 seconds, or
        // when the id is not in 8-4-4-4-12 hex form.
        if (access.isBlank() || refresh.isBlank() || ttl <= 0 || ttl > 604_800 || !Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}").matches(id)) throw AuthException(AuthFailure.INVALID_RESPONSE)
        // The user endpoint must confirm the account the token response claims.
        val user = JSONObject(request("auth/v1/user", "GET", access))
        if (user.getString("id") != id) throw AuthException(AuthFailure.INVALID_RESPONSE)
        // The provider is kept only when it is apple or google; any other value becomes null.
        // Expiry is the clock time plus ttl, so an expires_in of 3600 gives clock() plus one hour.
        val metadata = user.optJSONObject("app_metadata")?.optString("provider")
        AuthTokens(access, refresh, clock().plusSeconds(ttl), id, metadata?.takeIf { it == "apple" || it == "google" }, json.optString("provider_token").ifBlank { null }, json.optString("provider_refresh_token").ifBlank { null })
    } catch (failure: AuthException) {
        throw failure
    } catch (_: Exception) {
        throw AuthException(AuthFailure.INVALID_RESPONSE)
    }

    override fun exchange(code: String, verifier: String) = parseTokens(
        request("auth/v1/token?grant_type=pkce", body = JSONObject().put("auth_code", code).put("code_verifier", verifier)),
    )

    override fun refresh(tokens: AuthTokens) = parseTokens(
        request("auth/v1/token?grant_type=refresh_token", body = JSONObject().put("refresh_token", tokens.refreshToken)),
    )

    override fun logout(tokens: AuthTokens) {
        // Ends only the local session. Because the call is a mutation, a transport error reports
        // UNKNOWN_OUTCOME.
        request("auth/v1/logout?scope=local", token = tokens.accessToken, body = JSONObject(), mutation = true)
    }

    override fun profile(tokens: AuthTokens, now: Instant): AuthProfile {
        // The account id goes straight into the query string, so it must match the UUID form
        // before use.
        if (!Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
                .matches(tokens.accountId)
        ) throw AuthException(AuthFailure.INVALID_RESPONSE)
        return try {
            val rows = JSONArray(request("rest/v1/fg_profiles?select=status,founders&id=eq.${tokens.accountId}", "GET", tokens.accessToken))
            // More than one row for an id counts as invalid, and no rows counts as a missing
            // profile.
            if (rows.length() > 1) throw AuthException(AuthFailure.INVALID_RESPONSE)
            if (rows.length() == 0) return AuthProfile(tokens.accountId, AuthProfileStatus.MISSING)
            val row = rows.getJSONObject(0)
            // Unknown status strings map to MISSING rather than failing.
            val status = when (row.getString("status")) {
                "pending" -> AuthProfileStatus.PENDING
                "approved" -> AuthProfileStatus.APPROVED
                "suspended" -> AuthProfileStatus.SUSPENDED
                "deactivated" -> AuthProfileStatus.DEACTIVATED
                else -> AuthProfileStatus.MISSING
            }
            val founders = row.optJSONObject("founders")
            // A lease is granted only to approved or pending profiles on the founders.personal
            // tier. A null expires_at gives an open-ended lease; otherwise it must be later than
            // now, so an expires_at equal to now gives no lease. A malformed timestamp becomes
            // INVALID_RESPONSE.
            val lease = if ((status == AuthProfileStatus.APPROVED || status == AuthProfileStatus.PENDING) &&
                founders != null && founders.optString("tier") == "founders.personal"
            ) {
                val expires = if (founders.isNull("expires_at")) null else Instant.parse(founders.getString("expires_at"))
                if (expires == null || expires > now) EntitlementFoundersLease(tokens.accountId, now, expires) else null
            } else null
            AuthProfile(tokens.accountId, status, lease)
        } catch (failure: AuthException) {
            throw failure
        } catch (_: Exception) {
            throw AuthException(AuthFailure.INVALID_RESPONSE)
        }
    }

    override fun deactivate(tokens: AuthTokens) {
        request("rest/v1/rpc/fg_account_deactivate", token = tokens.accessToken, body = JSONObject(), mutation = true)
    }

    override fun reactivate(tokens: AuthTokens) {
        request("rest/v1/rpc/fg_account_reactivate", token = tokens.accessToken, body = JSONObject(), mutation = true)
    }

    // Asks the website host to delete the account, sending the sign-in provider and a provider
    // token. A receipt is returned only when the reply says deleted; revoked copies the reply flag
    // and is false when absent.
    override fun delete(proof: AuthDeleteProof): AuthDeleteReceipt {
        val reply = try {
            JSONObject(
                request(
                    "api/account/delete",
                    token = proof.tokens.accessToken,
                    body = JSONObject()
                        .put("provider", proof.tokens.provider ?: JSONObject.NULL)
                        .put("token", when (proof.tokens.provider) {
                            "apple" -> proof.tokens.providerRefreshToken ?: proof.tokens.providerToken ?: JSONObject.NULL
                            else -> proof.tokens.providerToken ?: JSONObject.NULL
                        })
                        .put("token_type_hint", when {
                            // The hint follows the token chosen above: refresh_token only when
                            // apple has a refresh token, access_token when a provider access token
                            // exists, and null otherwise. An apple sign-in with only an access
                            // token sends that token with the access_token hint.
                            proof.tokens.provider == "apple" && proof.tokens.providerRefreshToken != null -> "refresh_token"
                            proof.tokens.providerToken != null -> "access_token"
                            else -> JSONObject.NULL
                        }),
                    web = true,
                    mutation = true,
                ),
            )
        } catch (failure: AuthException) {
            // A 401 here is reported as needing a recent sign-in, the same as the 403 mapping for
            // website calls.
            if (failure.failure == AuthFailure.EXPIRED) throw AuthException(AuthFailure.RECENT_SIGN_IN_REQUIRED)
            throw failure
        }
        // A 2xx reply without deleted set to true counts as a refusal.
        if (!reply.optBoolean("deleted")) throw AuthException(AuthFailure.REFUSED)
        return AuthDeleteReceipt(true, reply.optBoolean("revoked"))
    }
}
