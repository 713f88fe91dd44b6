// Stand-in: not part of the app. A local HTTPS server that plays the app's remote services in
// tests and local runs; stubs/hosts maps their host names to this machine.
package com.ixlevo.stubs

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** One service's stand-in: the host names it answers for and its handlers by path. */
interface StubRoutes {
    val hosts: List<String>
    val routes: Map<String, HttpHandler>
}

/** Every route set `main` serves; add new ones here. */
val allRoutes: List<StubRoutes> = listOf(FeedRoutes, MarketRoutes, AuthRoutes, PosterRoutes)

object StubServer {
    private const val PASSWORD = "stub-only"
    private var server: HttpsServer? = null

    /**
     * Serves [sets] on 127.0.0.1:443 with a certificate made for their hosts, and makes this JVM
     * trust that certificate.
     */
    @Synchronized
    fun start(vararg sets: StubRoutes) {
        val ssl = sslContext(sets.flatMap { it.hosts }.distinct())
        SSLContext.setDefault(ssl)
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        val https = bind()
        https.httpsConfigurator = HttpsConfigurator(ssl)
        for (set in sets) for ((path, handler) in set.routes) https.createContext(path, handler)
        https.start()
        server = https
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    // Another run on this machine may hold the port for a while; wait for it rather than fail.
    private fun bind(): HttpsServer {
        val deadline = System.nanoTime() + 120_000_000_000
        while (true) {
            try {
                return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            } catch (busy: BindException) {
                if (System.nanoTime() > deadline) throw busy
                Thread.sleep(250)
            }
        }
    }

    private fun sslContext(hosts: List<String>): SSLContext {
        val file = File("target/stub-certs/stub.p12")
        file.parentFile.mkdirs()
        file.delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "30", "-dname", "CN=stub", "-ext", "SAN=" + hosts.joinToString(",") { "dns:$it" },
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD,
        ).inheritIO().start().waitFor()
        check(made == 0) { "keytool failed ($made)" }
        val keys = KeyStore.getInstance("PKCS12")
        file.inputStream().use { keys.load(it, PASSWORD.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keys) }.trustManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
    }
}

/** Runs every stand-in until the process is stopped (see README.md). */
fun main() {
    StubServer.start(*allRoutes.toTypedArray())
    println("stand-ins serving " + allRoutes.flatMap { it.hosts } + " on 127.0.0.1:443")
    Thread.currentThread().join()
}
