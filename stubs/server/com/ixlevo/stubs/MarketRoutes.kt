// Stand-in: not part of the app. Plays the Local Market catalog, the business portal's config and
// the portal's directory and detail RPCs at the URLs that MarketRemoteConfig.established names.
package com.ixlevo.stubs

import com.ixlevo.MarketRemoteConfig
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves stubs/data/market/: the catalog to requests with the app's catalog key, the portal config
 * to anyone, and the directory and detail RPCs to requests with the publishable key that the
 * config names (401 otherwise). The data files are written, like the feed's, as if today were
 * 2026-01-05; FeedRoutes.moved brings their dates to the same distance from today.
 */
object MarketRoutes : StubRoutes {
    private val config = MarketRemoteConfig.established
    private val data = File("stubs/data/market")
    private val portal = JSONObject(File(data, "manage-config.json").readText())
    private val portalKey = portal.getString("supabasePublishableKey")

    override val hosts = listOf(config.catalogUrl, config.portalConfigUrl, portal.getString("supabaseUrl")).map { URI(it).host }

    override val routes = mapOf(
        URI(config.catalogUrl).path to handler(config.catalogKey) { FeedRoutes.moved(File(data, "catalog.json").readText()) },
        URI(config.portalConfigUrl).path to handler(null) { portal.toString() },
        "/rest/v1/rpc/fg_b_directory" to handler(portalKey) { FeedRoutes.moved(File(data, "shops.json").readText()) },
        "/rest/v1/rpc/fg_b_detail" to handler(portalKey) { body ->
            val id = JSONObject(body).optString("p_business")
            val shops = JSONArray(FeedRoutes.moved(File(data, "shops.json").readText()))
            (0 until shops.length()).map(shops::getJSONObject).firstOrNull { it.getString("id") == id }?.toString()
        },
    )

    /** Answers 401 unless the request's `apikey` is [key] (when given), and 404 when [reply] gives null. */
    private fun handler(key: String?, reply: (String) -> String?) = HttpHandler { exchange ->
        exchange.use {
            if (key != null && it.requestHeaders.getFirst("apikey") != key) {
                it.sendResponseHeaders(401, -1)
                return@use
            }
            val body = reply(it.requestBody.readBytes().toString(Charsets.UTF_8))?.toByteArray()
            if (body == null) {
                it.sendResponseHeaders(404, -1)
                return@use
            }
            it.responseHeaders.add("Content-Type", "application/json")
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.write(body)
        }
    }
}
