package com.telronix.online

import com.telronix.data.MediaName
import com.telronix.data.PosterPick
import com.telronix.data.ParsedName
import com.telronix.i18n.L

/** Whether a title is a film or a show. */
enum class MetaKind { Film, Show }

/**
 * What to look up: a title, with its year and kind when the name tells them; a [pick] the user
 * made among the service's candidates answers for itself.
 */
data class MetaQuery(val title: String, val year: Int? = null, val kind: MetaKind? = null, val pick: PosterPick? = null) {
    /** The same title as a show, whatever year the name gave (an episode's year isn't the show's). */
    fun showOnly(): MetaQuery = copy(kind = MetaKind.Show, year = null)

    companion object {
        /** The query a video's name and caption give; null when they give no title. */
        fun of(name: String, caption: String?): MetaQuery? {
            val parsed = MediaName.parse(name, caption)
            val title = normal(parsed.title)
            if (title.isEmpty()) return null
            return MetaQuery(title, parsed.year, if (parsed.episode != null) MetaKind.Show else null)
        }

        /** Lower case, punctuation as spaces, single spaces. */
        fun normal(title: String): String =
            title.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    }
}

/** A title as the metadata service describes it. */
data class MetaInfo(
    val id: Int,
    val kind: MetaKind,
    val title: String,
    val year: Int? = null,
    val overview: String = "",
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val wideUrl: String? = null,
    val genres: List<String> = emptyList(),
    val runtimeMin: Int = 0,
    val seasons: Int = 0,
    val score: Double? = null,
    val provider: String = "",
    /** The episode the matched video is, for a show. */
    val episode: MetaEpisode? = null,
)

/** The answer to a lookup. */
sealed interface MetaResult {
    data class Found(val info: MetaInfo) : MetaResult

    /** The service couldn't be reached; asked again next time. */
    data object Unavailable : MetaResult

    /** Metadata is turned off: nothing was asked. */
    data object Off : MetaResult

    data object NoMatch : MetaResult
}

/** A video matched to a title. */
/** A match for a video: the title, and for a show's episode the episode. */
data class MatchedMeta(val info: MetaInfo, val episode: MetaEpisode? = null)

data class MetaEpisode(val season: Int, val episode: Int, val name: String, val stillUrl: String? = null, val runtimeMin: Int = 0, val overview: String? = null)

/** One of the service's candidates for a video, to pick its poster and match from. */
data class PosterChoice(
    val pick: PosterPick,
    val title: String,
    val year: Int?,
    val show: Boolean,
    val originalLanguage: String,
    val overview: String,
    val posterUrl: String?,
) {
    fun isMatch(info: MetaInfo?): Boolean = info != null && info.id == pick.id && info.kind == pick.kind
}

/** The candidates for a query, or why there are none. */
sealed interface PosterChoices {
    data class Found(val choices: List<PosterChoice>) : PosterChoices
    data object Off : PosterChoices

    /** The service wants a key and the user has given none. */
    data object NoKey : PosterChoices
    data object Unavailable : PosterChoices
}

/** A title's wordmark, or none (null [url]). */
data class LogoAnswer(val url: String?)

data class MetaPerson(val name: String, val role: String, val photoUrl: String? = null)

data class MetaTrailer(val name: String, val url: String)

/** A score from one source, out of [outOf]. */
data class MetaScore(val source: String, val value: Double, val outOf: Int = 10)

/** What the detail page shows beyond the title itself: facts, scores, people, trailer, similar titles. */
data class MetaExtras(
    val cast: List<MetaPerson> = emptyList(),
    val directors: List<String> = emptyList(),
    val trailer: MetaTrailer? = null,
    val similar: List<MetaInfo> = emptyList(),
    val scores: List<MetaScore> = emptyList(),
    val rating: String? = null,
    val genres: List<String>? = null,
    val seasons: Int? = null,
    val runtimeMin: Int? = null,
)

/** When a found title can be trusted for a video. */
object MetaConfidence {
    /** Films whose runtime differs from the video's by more than this share don't match. */
    const val RUNTIME_SLACK = 0.25

    /**
     * Why [info] fits [name]: "title and year" or "title", or null when it doesn't. The titles
     * must agree once normalised; years, when both are known, within one.
     */
    fun basis(name: ParsedName, info: MetaInfo): String? {
        val wanted = MetaQuery.normal(name.title)
        val found = MetaQuery.normal(info.title)
        if (wanted.isEmpty() || (wanted != found && !found.startsWith("$wanted ") && !wanted.startsWith("$found "))) return null
        val year = name.year
        val known = info.year
        return when {
            year != null && known != null -> if (kotlin.math.abs(year - known) <= 1) "title and year" else null
            else -> "title"
        }
    }

    /** Only a film matched on its title alone, with a runtime to compare, needs the video's length. */
    fun needsRuntime(name: ParsedName, info: MetaInfo, durationSec: Int): Boolean =
        info.kind == MetaKind.Film && name.year == null && info.runtimeMin > 0 && durationSec > 0

    fun runtimeFits(info: MetaInfo, durationSec: Int): Boolean {
        val minutes = durationSec / 60.0
        return kotlin.math.abs(minutes - info.runtimeMin) <= info.runtimeMin * RUNTIME_SLACK
    }
}

object EpisodeNames {
    fun listed(season: Int, episode: Int, names: List<MetaEpisode>?): MetaEpisode? =
        names?.firstOrNull { it.season == season && it.episode == episode }

    /** The episode's name, or "Episode N" when the list lacks it. */
    fun listName(season: Int, episode: Int, names: List<MetaEpisode>): String =
        listed(season, episode, names)?.name?.ifBlank { null } ?: L.seriesEpisode(episode)
}

object MetaWords {
    fun credit(provider: String): String = L.metaCredit(provider)
}
