/*
 * Looks up films and shows on the metadata service and keeps every answer so a restart finds it
 * again. A query goes through lookup, which searches films then shows, keeps the first result
 * MetaConfidence accepts and enriches it with one details request; matched and peekMatched then
 * check that result against a video and attach its episode from a season list. Every service read
 * goes through get, which first serves its disk cache under api/ and only asks the network while
 * metadata is on. Answers, details, seasons and logos also sit in memory maps keyed by strings
 * such as "Film:603" or "1399:2", and pictures are stored under images/ by the hash of their
 * address.
 */
package com.telronix.online

import com.telronix.data.DataHome
import com.telronix.data.MediaItem
import com.telronix.data.PosterPick
import com.telronix.data.ParsedName
import com.telronix.data.SettingsStore
import com.telronix.data.VideoCorrections
import com.telronix.platform.Background
import com.telronix.platform.Logger
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** Whether online metadata is on, and the user's own key for the service, if any. */
data class MetaSettings(val enabled: Boolean, val ownKey: String? = null)

/**
 * The client of the online metadata service (a TMDB-style API at [base], pictures at [images]):
 * titles, pictures and facts for videos. Every answer is kept in memory and under [cacheDir], so a
 * restart finds it again; while metadata is off, nothing is asked.
 */
class OnlineMetadata(
    private val store: SettingsStore,
    enabled: Boolean,
    ownKey: String? = null,
    private val base: String = baseAddress(),
    private val images: String = imageAddress(),
    private val cacheDir: File = File(DataHome.dir, "metadata"),
) {
    /**
     * Holds both settings in one flow, so a collector of settings sees the on switch and the key
     * change together.
     */
    private val state = MutableStateFlow(MetaSettings(enabled, ownKey))
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    /**
     * Keyed by the whole query, so the same title with another year, kind or pick is a separate
     * answer.
     */
    private val answers = ConcurrentHashMap<MetaQuery, MetaResult>()
    /**
     * Raw details responses, keyed "Kind:id" (for example "Show:1399"), shared by withDetails,
     * storedExtras and logo.
     */
    private val details = ConcurrentHashMap<String, JsonObject>()
    private val seasons = ConcurrentHashMap<String, List<MetaEpisode>>()
    private val logos = ConcurrentHashMap<String, LogoAnswer>()

    val settings: StateFlow<MetaSettings> = state.asStateFlow()

    /** Whether lookups run; a change is saved in the settings. */
    var enabled: Boolean
        get() = state.value.enabled
        set(on) {
            // The flow changes at once; saving runs in the background, so a read right after sees
            // the new value before it is stored.
            state.value = state.value.copy(enabled = on)
            Background.scope.launch { store.setMetadataOn(on) }
        }

    /** The user's own key for the service; blank clears it. */
    fun setOwnKey(key: String?) {
        // Trims the key, and a blank or empty key becomes null, which clears it.
        val kept = key?.trim()?.ifEmpty { null }
        state.value = state.value.copy(ownKey = kept)
        Background.scope.launch { store.setMetadataKey(kept) }
    }

    // ---- titles

    /** The kept answer for [q], from memory or the disk cache. */
    fun cachedAnswer(q: MetaQuery): MetaResult? = answers[q] ?: readDisk(answerFile(q))?.let { answerOf(it) }?.also { answers[q] = it }

    fun peek(q: MetaQuery): MetaResult? = cachedAnswer(q)

    fun cached(q: MetaQuery?): MetaResult? = q?.let(::cachedAnswer)

    fun cachedMatch(q: MetaQuery): MetaInfo? = (cachedAnswer(q) as? MetaResult.Found)?.info

    /** Looks [q] up on the service unless the answer is kept; [MetaResult.Off] while metadata is off. */
    suspend fun lookup(q: MetaQuery): MetaResult {
        // Off is returned before the cache is read, so nothing kept shows while metadata is off.
        if (!enabled) return MetaResult.Off
        cachedAnswer(q)?.let { return it }
        return try {
            // A user's pick skips the search: its id and kind are trusted and only the details are
            // fetched.
            q.pick?.let { pick -> return MetaResult.Found(withDetails(MetaInfo(pick.id, pick.kind, q.title))).also { answers[q] = it } }
            // With no known kind both are tried, films first; the first kind giving a fitting
            // result wins.
            val kinds = q.kind?.let { listOf(it) } ?: listOf(MetaKind.Film, MetaKind.Show)
            val found = kinds.firstNotNullOfOrNull { kind -> search(q, kind) }
            val answer = found?.let { MetaResult.Found(withDetails(it)) } ?: MetaResult.NoMatch
            answers[q] = answer
            // Found and NoMatch are written to disk; Unavailable is neither kept in memory nor
            // written, so the next lookup asks again.
            writeDisk(answerFile(q), answerJson(answer))
            answer
        } catch (e: IOException) {
            Logger.i("OnlineMetadata", "unavailable: ${e.message}")
            MetaResult.Unavailable
        }
    }

    suspend fun info(q: MetaQuery?): MetaInfo? = q?.let { (lookup(it) as? MetaResult.Found)?.info }

    private suspend fun search(q: MetaQuery, kind: MetaKind): MetaInfo? {
        val path = if (kind == MetaKind.Film) "movie" else "tv"
        // Films and shows take the year under different parameter names, for example "&year=2021"
        // for a film and "&first_air_date_year=2021" for a show.
        val year = q.year?.let { if (kind == MetaKind.Film) "&year=$it" else "&first_air_date_year=$it" }.orEmpty()
        val results = get("/search/$path?query=${encode(q.title)}$year")["results"]?.jsonArray.orEmpty()
        val name = ParsedName(q.title, q.year)
        // Results are checked in the service's order; the first whose title and year pass
        // MetaConfidence.basis is taken.
        return results.map { infoOf(it.jsonObject, kind) }.firstOrNull { MetaConfidence.basis(name, it) != null }
    }

    /** The service's candidates for [q], films and shows, to pick a poster from. */
    suspend fun candidates(q: MetaQuery): PosterChoices {
        if (!enabled) return PosterChoices.Off
        return try {
            // Searches without a year, so candidates from any year are offered; a known kind
            // limits the search to that kind.
            PosterChoices.Found(listOf(MetaKind.Film, MetaKind.Show).filter { q.kind == null || it == q.kind }.flatMap { kind ->
                val path = if (kind == MetaKind.Film) "movie" else "tv"
                get("/search/$path?query=${encode(q.title)}")["results"]?.jsonArray.orEmpty().map { it.jsonObject }.map {
                    val info = infoOf(it, kind)
                    PosterChoice(PosterPick(info.id, kind), info.title, info.year, kind == MetaKind.Show, it.text("original_language").orEmpty(), info.overview, info.posterUrl)
                }
            })
        } catch (e: IOException) {
            // get throws "HTTP 401 for …", so a refused request with no key of the user's own asks
            // for a key; every other failure is Unavailable.
            if (e.message?.startsWith("HTTP 401") == true && state.value.ownKey == null) PosterChoices.NoKey else PosterChoices.Unavailable
        }
    }

    private suspend fun withDetails(found: MetaInfo): MetaInfo {
        // Without details the search result is kept as it is.
        val json = detailsOf(found) ?: return found
        val fromDetails = infoOf(json, found.kind)
        return fromDetails.copy(
            genres = json["genres"]?.jsonArray.orEmpty().mapNotNull { it.jsonObject.text("name") },
            runtimeMin = json.int("runtime") ?: json["episode_run_time"]?.jsonArray?.firstOrNull()?.let { (it as? JsonPrimitive)?.intOrNull } ?: 0,
            seasons = json.int("number_of_seasons") ?: 0,
        )
    }

    private suspend fun detailsOf(info: MetaInfo): JsonObject? {
        val key = "${info.kind}:${info.id}"
        details[key]?.let { return it }
        val path = if (info.kind == MetaKind.Film) "movie" else "tv"
        // One request brings credits, videos, similar titles and images; storedExtras reads the
        // disk cache under this exact path, so both strings must stay the same.
        return get("/$path/${info.id}?append_to_response=credits,videos,similar,images").also { details[key] = it }
    }

    // ---- matching a video

    /** The match when the user picked it or the name alone settles it; null when it doesn't fit or needs the runtime. */
    fun peekMatched(item: MediaItem, name: ParsedName, info: MetaInfo): MatchedMeta? {
        // A user's pick passes without the title and runtime checks.
        if (!picked(item, info) && MetaConfidence.basis(name, info) == null) return null
        if (!picked(item, info) && MetaConfidence.needsRuntime(name, info, item.durationSec)) return null
        // Uses only kept season lists, so this never waits on the network.
        return MatchedMeta(info, episodeOf(info, name, peekSeason(info, name.season ?: 1)))
    }

    /** The match, comparing the video's runtime where the name alone doesn't settle it; the user's pick is the match. */
    suspend fun matched(item: MediaItem, name: ParsedName, info: MetaInfo): MatchedMeta? {
        if (!picked(item, info) && MetaConfidence.basis(name, info) == null) return null
        // For example a film of 120 minutes allows 30 minutes either way: a 95-minute video fits,
        // an 85-minute one doesn't.
        if (!picked(item, info) && MetaConfidence.needsRuntime(name, info, item.durationSec) && !MetaConfidence.runtimeFits(info, item.durationSec)) return null
        // The season list is loaded only when the name gives an episode; a name with no season
        // counts as season 1.
        val episodes = if (name.episode != null) loadSeason(info, name.season ?: 1) else null
        return MatchedMeta(info, episodeOf(info, name, episodes))
    }

    /** Whether [info] is the title the user picked for [item]: its match whatever the name and length say. */
    private fun picked(item: MediaItem, info: MetaInfo) = VideoCorrections.state.value[item.id]?.pick == PosterPick(info.id, info.kind)

    /** The episode [name] is, when it names one that [episodes] hold. */
    private fun episodeOf(info: MetaInfo, name: ParsedName, episodes: List<MetaEpisode>?): MetaEpisode? {
        if (info.kind != MetaKind.Show || name.episode == null) return null
        // Matches on the episode number alone, within the season list chosen by the caller.
        return episodes?.firstOrNull { it.episode == name.episode }
    }

    // ---- seasons

    fun peekSeason(meta: MetaInfo, season: Int): List<MetaEpisode>? =
        seasons["${meta.id}:$season"] ?: readDisk(cacheFile("/tv/${meta.id}/season/$season"))?.let { episodesOf(it) }

    /**
     * While off, or for a film, only kept lists are used; a failed read gives null instead of an
     * error.
     */
    suspend fun loadSeason(meta: MetaInfo, season: Int): List<MetaEpisode>? =
        if (!enabled || meta.kind != MetaKind.Show) peekSeason(meta, season) else runCatching { season(meta, season) }.getOrNull()

    suspend fun season(meta: MetaInfo, season: Int): List<MetaEpisode> {
        // peekSeason reads the same disk file get writes for this path, so a season fetched once
        // is served from disk after a restart.
        peekSeason(meta, season)?.let { return it }
        return episodesOf(get("/tv/${meta.id}/season/$season")).also { seasons["${meta.id}:$season"] = it }
    }

    private fun episodesOf(json: JsonObject) = json["episodes"]?.jsonArray.orEmpty().map { it.jsonObject }.map {
        // Missing season or episode numbers become 0; stills are asked 300 wide.
        MetaEpisode(it.int("season_number") ?: 0, it.int("episode_number") ?: 0, it.text("name").orEmpty(), imageUrl(it.text("still_path"), 300), it.int("runtime") ?: 0, it.text("overview"))
    }

    // ---- facts and pictures

    /** The cast, trailer and similar titles kept for [meta]; null when its details aren't kept. */
    fun storedExtras(meta: MetaInfo): MetaExtras? {
        val key = "${meta.kind}:${meta.id}"
        val path = if (meta.kind == MetaKind.Film) "movie" else "tv"
        // Memory first, then the disk cache of the details request; no network.
        val json = details[key] ?: readDisk(cacheFile("/$path/${meta.id}?append_to_response=credits,videos,similar,images")) ?: return null
        val credits = json["credits"]?.jsonObject
        return MetaExtras(
            directors = (credits?.get("crew")?.jsonArray.orEmpty().map { it.jsonObject }.filter { it.text("job") == "Director" } +
                json["created_by"]?.jsonArray.orEmpty().map { it.jsonObject }).mapNotNull { it.text("name") }.distinct(),
            scores = listOfNotNull((json["vote_average"] as? JsonPrimitive)?.doubleOrNull?.takeIf { it > 0 }?.let { MetaScore(PROVIDER, it) }),
            rating = json.text("content_rating"),
            genres = json["genres"]?.jsonArray?.mapNotNull { it.jsonObject.text("name") },
            seasons = json.int("number_of_seasons"),
            runtimeMin = json.int("runtime") ?: json["episode_run_time"]?.jsonArray?.firstOrNull()?.let { (it as? JsonPrimitive)?.intOrNull },
            cast = credits?.get("cast")?.jsonArray.orEmpty().take(CAST).map { it.jsonObject }.map {
                MetaPerson(it.text("name").orEmpty(), it.text("character").orEmpty(), imageUrl(it.text("profile_path"), 185))
            },
            trailer = json["videos"]?.jsonObject?.get("results")?.jsonArray.orEmpty().map { it.jsonObject }
                .firstOrNull { it.text("type") == "Trailer" && it.text("site") == "YouTube" }
                ?.let { MetaTrailer(it.text("name").orEmpty(), "https://www.youtube.com/watch?v=${it.text("key")}") },
            similar = json["similar"]?.jsonObject?.get("results")?.jsonArray.orEmpty().take(SIMILAR).map { infoOf(it.jsonObject, meta.kind) },
        )
    }

    /** [meta]'s extras, read from the service when they aren't kept. */
    suspend fun extras(meta: MetaInfo): MetaExtras? = storedExtras(meta) ?: runCatching { detailsOf(meta) }.getOrNull()?.let { storedExtras(meta) }

    /**
     * A LogoAnswer with a null url means the title has no logo; null means it hasn't been looked
     * for.
     */
    fun peekLogo(meta: MetaInfo): LogoAnswer? = logos["${meta.kind}:${meta.id}"]

    /** The title's wordmark, English or language-free first; null when it has none. */
    suspend fun logo(meta: MetaInfo): String? {
        val json = detailsOf(meta) ?: return null
        val all = json["images"]?.jsonObject?.get("logos")?.jsonArray.orEmpty().map { it.jsonObject }
        // text gives null for a missing or JSON-null language, so language-free logos count with
        // English ones; else the first logo of any language.
        val best = all.firstOrNull { it.text("iso_639_1") in setOf("en", null) } ?: all.firstOrNull()
        val url = imageUrl(best?.text("file_path"), 500)
        // The answer is kept even when there is no logo, so peekLogo can tell none from not asked.
        logos["${meta.kind}:${meta.id}"] = LogoAnswer(url)
        return url
    }

    /** The picture at [url], downloaded into the cache; null when it can't be had. */
    suspend fun image(url: String?): File? {
        if (url == null) return null
        val file = File(cacheDir, "images/" + hash(url))
        // A stored picture is returned even while metadata is off.
        if (file.isFile) return file
        if (!enabled) return null
        return withContext(Dispatchers.IO) {
            runCatching {
                val answer = http.send(HttpRequest.newBuilder(URI(url)).timeout(TIMEOUT).build(), HttpResponse.BodyHandlers.ofByteArray())
                // Any answer but 200, and any error, gives null and leaves no file.
                if (answer.statusCode() != 200) return@runCatching null
                file.parentFile.mkdirs()
                file.writeBytes(answer.body())
                file
            }.getOrNull()
        }
    }

    /**
     * Checks the disk only; nothing is downloaded.
     */
    suspend fun hasImage(url: String): Boolean = File(cacheDir, "images/" + hash(url)).isFile

    // ---- the service

    private suspend fun get(path: String): JsonObject {
        val cached = cacheFile(path)
        // The disk cache comes before the on check, so answers read earlier still serve while
        // metadata is off.
        readDisk(cached)?.let { return it }
        // Off means that no request leaves the program.
        if (!enabled) throw IOException("metadata is off")
        // The key goes after "?" or "&" depending on the path, and isn't part of the cache name,
        // so answers read with and without a key share one file.
        val key = state.value.ownKey?.let { "${if ('?' in path) '&' else '?'}api_key=${encode(it)}" }.orEmpty()
        val text = withContext(Dispatchers.IO) {
            val answer = try {
                http.send(HttpRequest.newBuilder(URI(base + path + key)).timeout(TIMEOUT).build(), HttpResponse.BodyHandlers.ofString())
            } catch (e: InterruptedException) {
                // Turned into an IOException so callers that catch IOException treat an
                // interrupted request as unavailable.
                throw IOException(e)
            }
            // The message starts "HTTP " and the code; candidates checks that prefix for 401.
            if (answer.statusCode() != 200) throw IOException("HTTP ${answer.statusCode()} for $path")
            answer.body()
        }
        val json = Json.parseToJsonElement(text).jsonObject
        writeDisk(cached, json)
        return json
    }

    /**
     * Films carry "title" and "release_date", shows "name" and "first_air_date"; the year is the
     * date's first four characters, so "2021-10-22" gives 2021 and an empty date gives null.
     */
    private fun infoOf(json: JsonObject, kind: MetaKind) = MetaInfo(
        id = json.int("id") ?: 0,
        kind = kind,
        title = json.text("title") ?: json.text("name").orEmpty(),
        year = (json.text("release_date") ?: json.text("first_air_date"))?.take(4)?.toIntOrNull(),
        overview = json.text("overview").orEmpty(),
        posterUrl = imageUrl(json.text("poster_path"), 342),
        backdropUrl = imageUrl(json.text("backdrop_path"), 780),
        wideUrl = imageUrl(json.text("backdrop_path"), 1280),
        score = (json["vote_average"] as? JsonPrimitive)?.doubleOrNull,
        provider = PROVIDER,
    )

    /**
     * Paths from the service start with "/", so "/abc.jpg" at 342 becomes images +
     * "/w342/abc.jpg"; a blank path gives null.
     */
    private fun imageUrl(path: String?, width: Int): String? = path?.takeIf { it.isNotBlank() }?.let { "$images/w$width$it" }

    /**
     * Named by the hash of the query's text, which lists every field, pick included.
     */
    private fun answerFile(q: MetaQuery) = File(cacheDir, "answers/" + hash(q.toString()))
    private fun cacheFile(path: String) = File(cacheDir, "api/" + hash(path))

    /**
     * Only Found keeps its info; every other answer is written as found false and read back as
     * NoMatch.
     */
    private fun answerJson(answer: MetaResult): JsonObject = when (answer) {
        is MetaResult.Found -> JsonObject(mapOf("found" to encodeInfo(answer.info)))
        else -> JsonObject(mapOf("found" to JsonPrimitive(false)))
    }

    private fun answerOf(json: JsonObject): MetaResult =
        (json["found"] as? JsonObject)?.let { MetaResult.Found(decodeInfo(it)) } ?: MetaResult.NoMatch

    /**
     * Null fields are written as JSON null, which decodeInfo reads back as null.
     */
    private fun encodeInfo(i: MetaInfo): JsonObject = JsonObject(mapOf(
        "id" to JsonPrimitive(i.id), "kind" to JsonPrimitive(i.kind.name), "title" to JsonPrimitive(i.title),
        "year" to JsonPrimitive(i.year), "overview" to JsonPrimitive(i.overview), "poster" to JsonPrimitive(i.posterUrl),
        "backdrop" to JsonPrimitive(i.backdropUrl), "wide" to JsonPrimitive(i.wideUrl),
        "genres" to JsonArray(i.genres.map(::JsonPrimitive)), "runtime" to JsonPrimitive(i.runtimeMin),
        "seasons" to JsonPrimitive(i.seasons), "score" to JsonPrimitive(i.score), "provider" to JsonPrimitive(i.provider),
    ))

    private fun decodeInfo(j: JsonObject) = MetaInfo(
        id = j.int("id") ?: 0, kind = MetaKind.valueOf(j.text("kind") ?: MetaKind.Film.name), title = j.text("title").orEmpty(),
        year = j.int("year"), overview = j.text("overview").orEmpty(), posterUrl = j.text("poster"), backdropUrl = j.text("backdrop"),
        wideUrl = j.text("wide"), genres = j["genres"]?.jsonArray.orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
        runtimeMin = j.int("runtime") ?: 0, seasons = j.int("seasons") ?: 0, score = (j["score"] as? JsonPrimitive)?.doubleOrNull,
        provider = j.text("provider").orEmpty(),
    )

    /**
     * A missing or unreadable file gives null, so a damaged cache file counts as not kept.
     */
    private fun readDisk(file: File): JsonObject? =
        file.takeIf { it.isFile }?.let { runCatching { Json.parseToJsonElement(it.readText()).jsonObject }.getOrNull() }

    /**
     * Failures to write are swallowed; the answer is still returned, only not kept.
     */
    private fun writeDisk(file: File, json: JsonElement) = runCatching {
        file.parentFile.mkdirs()
        file.writeText(json.toString())
    }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

    companion object {
        private val TIMEOUT: Duration = Duration.ofSeconds(15)
        private const val CAST = 12
        private const val SIMILAR = 12
        private const val PROVIDER = "TMDB"

        /** The program's client, once the shell has made it. */
        @Volatile
        var current: OnlineMetadata? = null

        /**
         * A system property wins over the environment, which wins over the public address.
         */
        fun baseAddress(): String =
            System.getProperty("telronix.metaBase") ?: System.getenv("TELRONIX_META_BASE") ?: "https://api.themoviedb.org/3"

        fun imageAddress(): String =
            System.getProperty("telronix.metaImages") ?: System.getenv("TELRONIX_META_IMAGES") ?: "https://image.tmdb.org/t/p"

        private fun encode(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

        /**
         * Gives 64 hex characters, safe as a file name whatever the address or query holds.
         */
        private fun hash(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
