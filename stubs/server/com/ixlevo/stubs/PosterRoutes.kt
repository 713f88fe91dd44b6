// Stand-in: not part of the app. Plays the two poster hosts that PostersKt.kt allows.
package com.ixlevo.stubs

import com.sun.net.httpserver.HttpHandler
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Answers GET /posters/<name> on either host with a 600x900 PNG in one solid colour taken from
 * the name, so each flyer URL gets its own image. Other methods get 405.
 */
object PosterRoutes : StubRoutes {
    override val hosts = listOf("posters-one.example", "posters-two.example")

    override val routes = mapOf("/posters/" to HttpHandler { exchange ->
        exchange.use {
            if (it.requestMethod != "GET") {
                it.sendResponseHeaders(405, -1)
                return@use
            }
            val body = png(Color(it.requestURI.path.hashCode() and 0xFFFFFF))
            it.responseHeaders.add("Content-Type", "image/png")
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.write(body)
        }
    })

    fun png(color: Color): ByteArray {
        val image = BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().run { this.color = color; fillRect(0, 0, 600, 900); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
