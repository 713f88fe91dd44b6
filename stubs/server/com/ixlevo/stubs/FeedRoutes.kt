// Stand-in: not part of the app. Plays the organizer-managed feed service at the URL and key
// that src/main/res/values/feed.xml sets.
package com.ixlevo.stubs

import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URI
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Serves stubs/data/managed-feed.json to requests with the app's `apikey` (401 otherwise). The
 * data file is written as if today were [WRITTEN_FOR]; each response moves its dates to the same
 * distance from today in Fresno, at the same Fresno clock times (written at Fresno's offset), so its
 * events stay on the coming days.
 */
object FeedRoutes : StubRoutes {
    private val WRITTEN_FOR: LocalDate = LocalDate.of(2026, 1, 5)
    private val fresno = ZoneId.of("America/Los_Angeles")
    private val date = Regex("\"(\\d{4}-\\d{2}-\\d{2})(T[0-9:.]+(?:Z|[+-]\\d{2}:\\d{2}))?\"")

    private val settings: Map<String, String> = run {
        val strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(File("src/main/res/values/feed.xml")).getElementsByTagName("string")
        (0 until strings.length).map { strings.item(it) as Element }.associate { it.getAttribute("name") to it.textContent }
    }
    private val url = URI(settings.getValue("feed_url"))

    override val hosts = listOf(url.host)

    override val routes = mapOf(url.path to HttpHandler { exchange ->
        exchange.use {
            if (it.requestHeaders.getFirst("apikey") != settings.getValue("feed_apikey")) {
                it.sendResponseHeaders(401, -1)
                return@use
            }
            val body = moved(File("stubs/data/managed-feed.json").readText()).toByteArray()
            it.responseHeaders.add("Content-Type", "application/json")
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.write(body)
        }
    })

    fun moved(text: String): String {
        val days = ChronoUnit.DAYS.between(WRITTEN_FOR, LocalDate.now(fresno))
        return date.replace(text) { match ->
            val (day, time) = match.destructured
            val value = if (time.isEmpty()) LocalDate.parse(day).plusDays(days).toString()
            else OffsetDateTime.parse(day + time).toLocalDateTime().plusDays(days).atZone(fresno)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            "\"$value\""
        }
    }
}
