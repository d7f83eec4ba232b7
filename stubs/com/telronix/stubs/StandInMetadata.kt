// Stand-in for the online metadata service (a TMDB-style API): a loopback HTTP server answering the
// requests OnlineMetadata makes by searching the small catalog in stubs/metadata-catalog.json, with
// plain placeholder pictures (one solid colour each). Used by the tests and the README's run
// command; never shipped.
package com.telronix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** [port] 0 takes any free one; a run keeps one port, so the picture addresses its cache holds stay good over a restart. */
class StandInMetadata(catalog: File = File("stubs/metadata-catalog.json"), port: Int = 0) {
    private val titles: List<JsonObject> = Json.parseToJsonElement(catalog.readText()).jsonObject["titles"]!!.jsonArray.map { it.jsonObject }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** How many requests it has answered: a test can tell that none was made. */
    @Volatile
    var requests = 0
        private set

    val base: String get() = "http://${server.address.hostString}:${server.address.port}/3"
    val images: String get() = "http://${server.address.hostString}:${server.address.port}/img"

    init {
        server.createContext("/") { ex -> runCatching { answer(ex) }.onFailure { reply(ex, 500, "{}") } }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Points the program's settings at this server. */
    fun pointSettings() {
        System.setProperty("telronix.metaBase", base)
        System.setProperty("telronix.metaImages", images)
    }

    private fun answer(ex: HttpExchange) {
        requests++
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        if (path.startsWith("/img/")) return picture(ex, path)
        val parts = path.removePrefix("/3/").split('/')
        val json: JsonElement? = when {
            parts.size == 2 && parts[0] == "search" -> search(if (parts[1] == "tv") "tv" else "movie", query)
            parts.size == 2 -> find(parts[0], parts[1])?.let(::details)
            parts.size == 4 && parts[0] == "tv" && parts[2] == "season" -> find("tv", parts[1])?.let { season(it, parts[3].toInt()) }
            else -> null
        }
        if (json == null) reply(ex, 404, """{"status_message":"not found"}""") else reply(ex, 200, json.toString())
    }

    private fun find(kind: String, id: String) = titles.firstOrNull { it.text("kind") == kind && it.text("id") == id }

    private fun normal(text: String) = text.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    private fun search(kind: String, query: Map<String, String>): JsonObject {
        val wanted = normal(query["query"].orEmpty())
        val year = (query["year"] ?: query["first_air_date_year"])?.toIntOrNull()
        val found = titles.filter { t ->
            t.text("kind") == kind && wanted.isNotEmpty() && normal(t.text("title").orEmpty()).contains(wanted) &&
                (year == null || t.int("year") == year)
        }
        // The answer has only "results", with no "page", "total_pages" or "total_results" fields,
        // unlike TMDB's search response, which is paged.
        return buildJsonObject { put("results", JsonArray(found.map(::summary))) }
    }

    private fun summary(t: JsonObject) = buildJsonObject {
        val id = t.int("id")
        put("id", id)
        put(if (t.text("kind") == "tv") "name" else "title", t.text("title"))
        // The date is always the first of January of the catalog's year, whereas TMDB gives each
        // title's actual first air or release date.
        put(if (t.text("kind") == "tv") "first_air_date" else "release_date", "${t.int("year")}-01-01")
        put("overview", t.text("overview"))
        put("poster_path", "/p$id.png")
        put("backdrop_path", "/b$id.png")
        put("vote_average", t["score"] ?: JsonPrimitive(0))
        // The language is always "en" in this stub, whatever the title, whereas TMDB reports each
        // title's own original language.
        put("original_language", "en")
    }

    private fun details(t: JsonObject) = JsonObject(summary(t) + buildJsonObject {
        val id = t.int("id")
        putJsonArray("genres") { t["genres"]?.jsonArray.orEmpty().forEach { add(buildJsonObject { put("name", it) }) } }
        if (t.text("kind") == "tv") {
            put("number_of_seasons", t["seasons"]?.jsonArray?.size ?: 0)
            putJsonArray("episode_run_time") { add(JsonPrimitive(t.int("runtime") ?: 0)) }
        } else put("runtime", t.int("runtime") ?: 0)
        t.text("rating")?.let { put("content_rating", it) }
        putJsonObject("credits") {
            putJsonArray("crew") { t.text("director")?.let { d -> add(buildJsonObject { put("name", d); put("job", "Director") }) } }
            putJsonArray("cast") {
                t["cast"]?.jsonArray.orEmpty().forEachIndexed { i, c ->
                    add(buildJsonObject { put("name", c.jsonObject["name"]!!); put("character", c.jsonObject["character"]!!); put("profile_path", "/c${id}_$i.png") })
                }
            }
        }
        putJsonObject("videos") {
            putJsonArray("results") {
                t.text("trailer")?.let { key -> add(buildJsonObject { put("name", "Trailer"); put("key", key); put("site", "YouTube"); put("type", "Trailer") }) }
            }
        }
        putJsonObject("similar") { put("results", JsonArray(t["similar"]?.jsonArray.orEmpty().mapNotNull { s -> titles.firstOrNull { it["id"] == s }?.let(::summary) })) }
        putJsonObject("images") { putJsonArray("logos") { add(buildJsonObject { put("file_path", "/l$id.png"); put("iso_639_1", "en") }) } }
    })

    private fun season(t: JsonObject, number: Int): JsonObject? {
        val names = t["seasons"]?.jsonArray?.getOrNull(number - 1)?.jsonArray ?: return null
        return buildJsonObject {
            putJsonArray("episodes") {
                names.forEachIndexed { i, name ->
                    add(buildJsonObject {
                        put("season_number", number); put("episode_number", i + 1); put("name", name)
                        put("still_path", "/s${t.int("id")}_${number}_${i + 1}.png"); put("runtime", t.int("runtime") ?: 0)
                    })
                }
            }
        }
    }

    /** A solid picture for /img/w{width}/{name}.png: posters tall, logos flat, the rest wide. */
    private fun picture(ex: HttpExchange, path: String) {
        // Any width in the path is clamped to 16..500 and missing widths give 500, while TMDB's
        // image server offers only its fixed size names and serves the real artwork.
        val width = Regex("/w(\\d+)/").find(path)?.groupValues?.get(1)?.toInt()?.coerceIn(16, 500) ?: 500
        val name = path.substringAfterLast('/')
        val height = when (name.first()) {
            'p' -> width * 3 / 2
            'l' -> width / 3
            'c' -> width
            else -> width * 9 / 16
        }
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // Each picture is one solid colour derived from its file name's hash, not an image.
        val colour = 0x404040 or (name.hashCode() and 0x7f7f7f)
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, colour)
        val out = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        ex.responseHeaders.add("Content-Type", "image/png")
        ex.sendResponseHeaders(200, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
}
