/*
 * Starts the local stand-ins (see LaunchStandIn and SupabaseStandIn): HTTPS on 127.0.0.1:443 for
 * the fixed hosts the launcher names (reached through stubs/hosts and the stubs/stand-in.p12
 * certificate), and plain HTTP on 127.0.0.1:<port> for ELLICE_RELEASES_URL (<base>/releases) and
 * ELLICE_SUPABASE_URL (<base>). Not part of the launcher.
 */
package dev.felix.ellice.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandInServer(
    httpPort: Int = 8780,
    keystore: String = "stubs/stand-in.p12",
    httpsPort: Int = 443,
    /** Pause before each answer, so a launch's downloads take long enough to cancel. */
    var delayMillis: Long = 0,
) : AutoCloseable {
    val base = "http://127.0.0.1:$httpPort"
    val launch = LaunchStandIn(base)
    val supabase = SupabaseStandIn()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0)
    private val https = HttpsServer.create(InetSocketAddress("127.0.0.1", httpsPort), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystore).use { load(it, PASSWORD) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        for (server in listOf(http, https)) {
            server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            server.executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "stand-in").apply { isDaemon = true } }
            server.start()
        }
    }

    private fun handle(exchange: HttpExchange) {
        // Every request on both servers waits this long, Supabase calls included, which the real
        // hosts do not do.
        if (delayMillis > 0) Thread.sleep(delayMillis)
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val (status, bytes) = launch.answer(path, query)
            ?: supabase.answer(exchange.requestMethod, path, query, headers, body)?.let { it.first to it.second.toByteArray() }
            ?: (404 to "not found: $path".toByteArray())
        if (bytes.isEmpty()) {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    override fun close() {
        http.stop(0)
        https.stop(0)
    }

    companion object {
        private val PASSWORD = "changeit".toCharArray()
    }
}

/** `StandInServerKt [--port N] [--delay-ms N]`: runs the stand-ins until stopped. */
fun main(args: Array<String>) {
    fun flag(name: String) = args.indexOf(name).takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }
    val server = StandInServer(httpPort = flag("--port")?.toInt() ?: 8780, delayMillis = flag("--delay-ms")?.toLong() ?: 0)
    println("Stand-ins up: https://127.0.0.1:443 for the fixed hosts, ${server.base} for releases and Supabase.")
    println("ELLICE_RELEASES_URL=${server.base}/releases ELLICE_SUPABASE_URL=${server.base} ELLICE_SUPABASE_ANON_KEY=${server.supabase.anonKey}")
    Thread.currentThread().join()
}
