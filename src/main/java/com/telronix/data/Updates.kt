package com.telronix.data

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A release the update feed names: its version, the page to get it from and what's new in it. */
data class Release(val version: String, val page: String, val notes: List<String>)

/**
 * The update check. The feed answers one JSON object:
 * `{"version": "1.1.0", "page": "https://…", "notes": ["…", "…"]}`.
 */
object Updates {
    /** The running program's version: pom.xml's `<version>`, which Maven writes into version.properties. */
    val running: String by lazy {
        Properties().apply { Updates::class.java.getResourceAsStream("/com/telronix/version.properties")?.use(::load) }
            .getProperty("version", "0")
    }

    /** The release at [feed] when it is newer than the running one; null without a feed, or when it can't be read. */
    suspend fun offer(feed: String?): Release? = withContext(Dispatchers.IO) {
        if (feed == null) return@withContext null
        runCatching {
            val request = HttpRequest.newBuilder(URI(feed)).timeout(Duration.ofSeconds(15)).build()
            val json = Json.parseToJsonElement(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).jsonObject
            Release(
                json.getValue("version").jsonPrimitive.content,
                json.getValue("page").jsonPrimitive.content,
                json["notes"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content },
            )
        }.getOrNull()?.takeIf { compareVersions(it.version, running) > 0 }
    }
}

/**
 * Compares two versions: the dot-separated numbers part by part (1.10.0 > 1.9.2; a missing part is 0,
 * so 1.0 == 1.0.0), then a pre-release after "-" below the release itself (1.0.0-beta < 1.0.0).
 */
fun compareVersions(a: String, b: String): Int {
    val (x, xPre) = a.trim().split('-', limit = 2).let { it[0].split('.').map { n -> n.toIntOrNull() ?: 0 } to it.getOrNull(1) }
    val (y, yPre) = b.trim().split('-', limit = 2).let { it[0].split('.').map { n -> n.toIntOrNull() ?: 0 } to it.getOrNull(1) }
    for (i in 0 until maxOf(x.size, y.size)) {
        val part = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (part != 0) return part
    }
    return when {
        xPre == yPre -> 0
        xPre == null -> 1
        yPre == null -> -1
        else -> xPre.compareTo(yPre)
    }
}
