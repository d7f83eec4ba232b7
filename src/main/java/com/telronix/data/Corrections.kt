package com.telronix.data

import com.telronix.online.MetaKind
import com.telronix.online.MetaQuery
import com.telronix.platform.Logger
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/** The title the user picked among the service's candidates for a video: its id there and its kind. */
data class PosterPick(val id: Int, val kind: MetaKind) {
    /** The video's query (or one from its [title]) pinned to this pick. */
    fun forcing(query: MetaQuery?, title: String): MetaQuery? = (query ?: MetaQuery.of(title, null))?.copy(pick = this)
}

/** What the user corrected about a video's online match: its title, the picked poster, "wrong match", or kept out of lookups; [apart]: not one video with its copies. */
data class VideoCorrection(val title: String? = null, val pick: PosterPick? = null, val wrongMatch: Boolean = false, val excluded: Boolean = false, val apart: Boolean = false) {
    fun resetMatch(): VideoCorrection = copy(pick = null, wrongMatch = false)
    fun withPick(p: PosterPick): VideoCorrection = copy(pick = p, wrongMatch = false)
}

/** The user's corrections by video id, kept in the data folder. */
object VideoCorrections {
    private val file: File get() = File(DataHome.dir, "corrections.json")
    private val corrections = MutableStateFlow(load())

    val state: StateFlow<Map<String, VideoCorrection>> = corrections.asStateFlow()

    /** Changes [id]'s correction and saves them all; a correction left empty is dropped. */
    @Synchronized
    fun update(id: String, change: (VideoCorrection) -> VideoCorrection) {
        val next = change(corrections.value[id] ?: VideoCorrection())
        corrections.value = if (next == VideoCorrection()) corrections.value - id else corrections.value + (id to next)
        save(corrections.value)
    }

    private fun save(all: Map<String, VideoCorrection>) = runCatching {
        val json = JsonObject(all.mapValues { (_, c) ->
            JsonObject(buildMap {
                c.title?.let { put("title", JsonPrimitive(it)) }
                c.pick?.let { put("pick", JsonObject(mapOf("id" to JsonPrimitive(it.id), "kind" to JsonPrimitive(it.kind.name)))) }
                if (c.wrongMatch) put("wrongMatch", JsonPrimitive(true))
                if (c.excluded) put("excluded", JsonPrimitive(true))
                if (c.apart) put("apart", JsonPrimitive(true))
            })
        })
        file.parentFile?.mkdirs()
        file.writeText(json.toString())
    }.onFailure { Logger.i("VideoCorrections", "not saved: ${it.message}") }

    /** The query for [item]'s online match, after its correction. */
    fun queryOf(item: MediaItem): MetaQuery? {
        val fix = state.value[item.id] ?: return item.metaQuery
        if (fix.excluded) return null
        val base = fix.title?.let { MetaQuery.of(it, null) } ?: item.metaQuery
        return fix.pick?.forcing(base, fix.title ?: item.title) ?: base
    }

    private fun load(): Map<String, VideoCorrection> = runCatching {
        if (!file.isFile) return emptyMap()
        Json.parseToJsonElement(file.readText()).jsonObject.mapValues { (_, v) ->
            val o = v.jsonObject
            val pick = (o["pick"] as? JsonObject)?.let { p ->
                PosterPick((p["id"] as? JsonPrimitive)?.intOrNull ?: 0, MetaKind.valueOf(p.text("kind") ?: MetaKind.Film.name))
            }
            fun flag(key: String) = (o[key] as? JsonPrimitive)?.booleanOrNull ?: false
            VideoCorrection(o.text("title"), pick, flag("wrongMatch"), flag("excluded"), flag("apart"))
        }
    }.getOrElse {
        Logger.i("VideoCorrections", "unreadable: ${it.message}")
        emptyMap()
    }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
}

/** How videos group into films and shows. */
object SeriesShelf {
    /** What [item]'s name (or the title the user gave it) says: title, year, season and episode. */
    fun episodeOf(item: MediaItem, corrections: Map<String, VideoCorrection> = VideoCorrections.state.value): ParsedName {
        val fixed = corrections[item.id]?.title
        return if (fixed != null) MediaName.parse(fixed, null) else MediaName.parse(item.nameForParsing, item.caption)
    }

    /** The title a tile shows: the user's, else what the name gives, else the message's own. */
    fun tileTitle(item: MediaItem): String = episodeOf(item).title.ifBlank { item.title }

    /** How far [series] is watched, and the copy with the most progress. */
    fun progress(series: Series, finished: (MediaItem) -> Boolean, fraction: (MediaItem) -> Float): SeriesProgress {
        val copies = series.episodes.flatMap { it.copies }
        val like = copies.filter { finished(it) || fraction(it) > 0f }.maxByOrNull { fraction(it) }
        return SeriesProgress(series.episodes.count { it.watched(finished) }, series.episodeCount, like)
    }

    /** The copy of [episode] to play: one under way, else one like [like] (same height), else its own. */
    fun pick(episode: SeriesEpisode, finished: (MediaItem) -> Boolean, fraction: (MediaItem) -> Float, like: MediaItem?): MediaItem =
        episode.copies.firstOrNull { !finished(it) && fraction(it) > 0f }
            ?: like?.let { l -> episode.copies.firstOrNull { it.height == l.height && it.height > 0 } }
            ?: episode.item

    /** A film's title as its name gives it. */
    fun filmTitle(item: MediaItem): String = episodeOf(item).title

    /** Whether [item] is a film: its name gives a year and no episode. */
    fun isFilm(item: MediaItem): Boolean = episodeOf(item).let { it.episode == null && it.year != null }

    /** A film's title as its poster shows it, else the message's own. */
    fun posterTitle(item: MediaItem): String = filmTitle(item).ifBlank { item.title }
}

/** Timings of slow steps, logged when the system property `telronix.perf` is set. */
object PerfLog {
    private val on = System.getProperty("telronix.perf") != null

    fun mark(what: String, since: Long) {
        if (on) Logger.i("Perf", "$what: ${(System.nanoTime() - since) / 1_000_000} ms")
    }
}
