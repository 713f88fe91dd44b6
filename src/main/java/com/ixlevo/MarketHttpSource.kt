package com.ixlevo

import java.io.IOException
import java.net.URI
import org.json.JSONObject

/** Lectura del catálogo por dos canales: el catálogo (URL y key de la config)
 *  y el portal RPC (directorio y detalle):
 *    - `fg_b_directory`: SIN parámetros.
 *    - `fg_b_detail(p_business)`: detalle de un comercio.
 *  Los fallos de red o de config del portal llegan al llamador como IOException. */
class MarketHttpSource(
    private val config: MarketRemoteConfig,
    private val http: MarketHttp = MarketUrlConnection,
) : MarketSource {

    override fun catalog(): ByteArray = http.request(config.catalogUrl, config.catalogKey, body = "{}")

    // fg_b_directory no recibe parámetros: el body es un objeto vacío.
    override fun directory(): ByteArray = rpc("fg_b_directory", "{}")

    /**
     * JSONObject escapes the id, so quotes in it cannot break the body.
     */
    override fun detail(id: String): ByteArray =
        rpc("fg_b_detail", JSONObject().put("p_business", id).toString())

    private fun rpc(name: String, body: String): ByteArray {
        val (base, key) = portal()
        return http.request("${base.trimEnd('/')}/rest/v1/rpc/$name", key, body)
    }

    /** URL y publishable key del portal, leídos de su config. Solo se pide a
     *  una URL de config permitida. */
    private fun portal(): Pair<String, String> {
        if (!MarketRemoteConfig.allowedPortalConfig(config.portalConfigUrl)) {
            throw java.io.IOException("portal config not allowed")
        }
        // The portal config is fetched again on every RPC call, without a key and without a body.
        return parsePortal(http.request(config.portalConfigUrl, null, null))
    }

    companion object {
        /** URL y key del portal; solo se aceptan `https://` sobre un host
         *  `.supabase.co` y con key no vacía. */
        fun parsePortal(bytes: ByteArray): Pair<String, String> {
            // Invalid JSON also becomes an IOException, so callers handle a single error type.
            val json = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
                ?: throw IOException("portal config unreadable")
            val url = json.optString("supabaseUrl", "")
            val key = json.optString("supabasePublishableKey", "")
            // A malformed URL or one with no host becomes "", so the host check rejects it instead
            // of throwing.
            val host = runCatching { URI(url).host }.getOrNull() ?: ""
            if (!url.startsWith("https://") || !host.endsWith(".supabase.co") || key.isEmpty()) {
                throw IOException("portal config invalid")
            }
            return url to key
        }
    }
}
