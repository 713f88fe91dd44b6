// Stand-in: not part of the app. Plays the sign-in service (auth/v1, rest/v1) and the website's
// account and purchase-verification endpoints at the hosts that
// src/main/res/raw/fulton_auth_configuration.json names.
package com.ixlevo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * One stand-in account per provider. The browser step (authorize) redirects to the callback with a
 * code; the token call checks that code against the PKCE verifier and the `apikey`. Purchase
 * verification always answers unverified.
 */
object AuthRoutes : StubRoutes {
    private val config = JSONObject(File("src/main/res/raw/fulton_auth_configuration.json").readText())
    private val key = config.getString("publishableKey")
    private val callback = config.getString("callback")
    private val verification = URI(config.getString("verificationEndpoint"))

    private class Grant(val challenge: String, val provider: String)
    private class Session(val account: String, val provider: String)

    private val codes = mutableMapOf<String, Grant>()
    private val access = mutableMapOf<String, Session>()
    private val refresh = mutableMapOf<String, Session>()
    private val status = mutableMapOf<String, String>()

    override val hosts = listOf(URI(config.getString("authBase")).host, URI(config.getString("website")).host)

    override val routes = mapOf(
        "/auth/v1/authorize" to handler { ex ->
            val q = query(ex)
            val redirect = q["redirect_to"].orEmpty()
            if (q["provider"] !in listOf("google", "apple") || q["code_challenge_method"] != "s256" ||
                q["code_challenge"].isNullOrBlank() || !redirect.startsWith("$callback?")) return@handler reply(ex, 400)
            val code = UUID.randomUUID().toString()
            codes[code] = Grant(q.getValue("code_challenge"), q.getValue("provider"))
            ex.responseHeaders.add("Location", "$redirect&code=$code")
            reply(ex, 302)
        },
        "/auth/v1/token" to handler { ex ->
            if (ex.requestHeaders.getFirst("apikey") != key) return@handler reply(ex, 401)
            val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val session = when (query(ex)["grant_type"]) {
                "pkce" -> codes.remove(body.optString("auth_code"))?.takeIf {
                    it.challenge == challenge(body.optString("code_verifier"))
                }?.let { Session(UUID.nameUUIDFromBytes(it.provider.toByteArray()).toString(), it.provider) }
                "refresh_token" -> refresh.remove(body.optString("refresh_token"))
                else -> null
            } ?: return@handler reply(ex, 400)
            status.putIfAbsent(session.account, "approved")
            val token = UUID.randomUUID().toString()
            val renew = UUID.randomUUID().toString()
            access[token] = session
            refresh[renew] = session
            // Access tokens never expire here despite the expires_in of 3600 seconds, and the
            // provider tokens are fixed strings, where a real sign-in service rejects an expired
            // token and passes on the provider's own tokens.
            reply(ex, 200, JSONObject().put("access_token", token).put("refresh_token", renew).put("expires_in", 3600)
                .put("provider_token", "stand-in-provider-token").put("provider_refresh_token", "stand-in-provider-refresh")
                .put("user", JSONObject().put("id", session.account)))
        },
        "/auth/v1/user" to handler { ex ->
            val session = signedIn(ex, apikey = true) ?: return@handler reply(ex, 401)
            reply(ex, 200, JSONObject().put("id", session.account)
                .put("app_metadata", JSONObject().put("provider", session.provider)))
        },
        "/auth/v1/logout" to handler { ex ->
            signedIn(ex, apikey = true) ?: return@handler reply(ex, 401)
            access.remove(bearer(ex))
            reply(ex, 204)
        },
        "/rest/v1/fg_profiles" to handler { ex ->
            val session = signedIn(ex, apikey = true) ?: return@handler reply(ex, 401)
            if (query(ex)["id"] != "eq.${session.account}") return@handler reply(ex, 200, JSONArray())
            val rows = JSONArray()
            status[session.account]?.let { rows.put(JSONObject().put("status", it).put("founders", JSONObject.NULL)) }
            reply(ex, 200, rows)
        },
        "/rest/v1/rpc/fg_account_deactivate" to lifecycle("deactivated"),
        "/rest/v1/rpc/fg_account_reactivate" to lifecycle("approved"),
        "/api/account/delete" to handler { ex ->
            // The website gets no apikey, only the session.
            val session = signedIn(ex, apikey = false) ?: return@handler reply(ex, 401)
            val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            status.remove(session.account)
            access.values.removeAll { it.account == session.account }
            refresh.values.removeAll { it.account == session.account }
            // revoked only echoes whether the body had a non-null token; nothing is revoked
            // anywhere, so it can be true though no provider was called.
            reply(ex, 200, JSONObject().put("deleted", true).put("revoked", !body.isNull("token")))
        },
        verification.path to handler { ex ->
            // No purchase is ever verified here.
            reply(ex, 200, JSONObject().put("version", 1).put("verified", false))
        },
    )

    private fun lifecycle(next: String) = handler { ex ->
        val session = signedIn(ex, apikey = true) ?: return@handler reply(ex, 401)
        if (session.account !in status) return@handler reply(ex, 404)
        status[session.account] = next
        reply(ex, 204)
    }

    private fun handler(body: (HttpExchange) -> Unit) = HttpHandler { ex -> ex.use { synchronized(this) { body(it) } } }

    private fun challenge(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }.map { it.split('=', limit = 2) }
        .associate { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }

    private fun bearer(ex: HttpExchange): String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun signedIn(ex: HttpExchange, apikey: Boolean): Session? {
        if (apikey && ex.requestHeaders.getFirst("apikey") != key) return null
        return access[bearer(ex)]
    }

    private fun reply(ex: HttpExchange, code: Int, body: Any? = null) {
        if (body == null) {
            ex.sendResponseHeaders(code, -1)
            return
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
