/*
 * Wraps one shared java.net.http client in blocking helpers that send a request, throw
 * IllegalStateException on any non-2xx status and return the raw body bytes. get and postJson
 * funnel into request, which sets the User-Agent and Accept headers before the caller's headers;
 * getJson decodes the bytes as UTF-8 and parses them with the shared Gson.
 */
package dev.felix.ellice.launcher.core

import com.google.gson.Gson
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

object Http {
    val gson: Gson = Gson()

    val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    fun get(url: String, userAgent: String = "ellice-Launcher"): ByteArray =
        request(url, "GET", null, emptyMap(), userAgent)

    fun get(url: String, headers: Map<String, String>): ByteArray = request(url, "GET", null, headers)

    fun postJson(url: String, jsonBody: String, headers: Map<String, String> = emptyMap()): ByteArray =
        request(url, "POST", jsonBody, headers + ("Content-Type" to "application/json"))

    fun request(
        url: String,
        method: String,
        body: String?,
        headers: Map<String, String>,
        userAgent: String = "ellice-Launcher"
    ): ByteArray {
        val builder = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(60))
            .header("User-Agent", userAgent)
            .header("Accept", "application/json")
        // Caller headers are added after the defaults with header(), which appends a value rather
        // than replacing an existing one.
        for ((k, v) in headers) builder.header(k, v)
        val publisher = if (body != null) HttpRequest.BodyPublishers.ofString(body, Charsets.UTF_8) else HttpRequest.BodyPublishers.noBody()
        builder.method(method, publisher)

        val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
        // The error message keeps only the path and query (via shortUrl) and the first 300
        // characters of the body.
        if (response.statusCode() !in 200..299) {
            val detail = String(response.body(), Charsets.UTF_8).take(300)
            throw IllegalStateException("${shortUrl(url)} -> HTTP ${response.statusCode()} $detail")
        }
        return response.body()
    }

    internal fun shortUrl(url: String): String = try {
        val uri = URI.create(url)
        (uri.rawPath.takeIf { it.isNotBlank() } ?: "/") + (uri.rawQuery?.let { "?$it" } ?: "")
    } catch (e: Exception) {
        url.substringAfter("://", url).substringAfter("/", url)
    }

    inline fun <reified T> getJson(url: String): T {
        val s = String(get(url), Charsets.UTF_8)
        return gson.fromJson(s, T::class.java)
    }
}
