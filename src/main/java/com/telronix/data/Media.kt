package com.telronix.data

import com.telronix.online.MetaQuery

/** A quality the service offers for a video. */
data class TelegramQuality(val height: Int, val sizeBytes: Long, val codec: String, val fileId: Int = 0) : java.io.Serializable

/** One video message of a chat. */
data class MediaItem(
    val id: String,
    val chatId: Long,
    val messageId: Long,
    val title: String,
    val fileName: String = "",
    val caption: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val sizeBytes: Long = 0,
    val durationSec: Int = 0,
    /** Unix seconds. */
    val date: Int = 0,
    val fileId: Int = 0,
    val miniThumbnail: ByteArray? = null,
    val thumbnailFileId: Int = 0,
    val locality: Locality = Locality.Remote,
    val canBeSaved: Boolean = true,
    val topicId: Int = 0,
    val telegramFileUniqueId: String = "",
    val versions: List<MediaItem> = emptyList(),
    val qualities: List<TelegramQuality> = emptyList(),
    val isJoined: Boolean = false,
) : java.io.Serializable {
    enum class Locality { Downloaded, Cached, Remote }

    val onDevice: Boolean get() = locality == Locality.Downloaded

    val telegramMessageId: String get() = "$chatId:$messageId"

    /** The online metadata query its name gives. */
    val metaQuery: MetaQuery? get() = MetaQuery.of(nameForParsing, caption)

    /** What the name parser reads: the file name, else the title. */
    val nameForParsing: String get() = fileName.ifBlank { title }

    /** What its name, or the title the user gave it, says: title, year, season and episode. */
    val parsedName: ParsedName get() = SeriesShelf.episodeOf(this)

    fun withLocality(l: Locality): MediaItem = copy(locality = l)

    override fun equals(other: Any?): Boolean =
        other is MediaItem && id == other.id && title == other.title && locality == other.locality &&
            sizeBytes == other.sizeBytes && thumbnailFileId == other.thumbnailFileId && versions == other.versions

    override fun hashCode(): Int = id.hashCode()
}

/** What a video's name says: its title, and year or episode where it has them. */
data class ParsedName(
    val title: String,
    val year: Int? = null,
    val season: Int? = null,
    val episode: Int? = null,
) {
    val episodeCode: String? get() = episode?.let { e -> season?.let { "S%02dE%02d".format(it, e) } ?: "E%02d".format(e) }
}

object MediaName {
    private val EXTENSION = Regex("\\.(mp4|mkv|avi|mov|webm|m4v|ts|wmv|flv|mp3|m4a|ogg|opus|flac|wav)$", RegexOption.IGNORE_CASE)
    private val SEPARATORS = Regex("[._]+")
    private val EPISODE = Regex("(?i)\\bS(\\d{1,2})\\s*E(\\d{1,3})\\b|\\b(\\d{1,2})x(\\d{1,3})\\b")
    private val YEAR = Regex("[(\\[]?\\b(19\\d\\d|20\\d\\d)\\b[)\\]]?")
    private val TAGS = Regex("(?i)\\b(2160p|1080p|720p|480p|4k|hdr|x264|x265|h\\.?264|h\\.?265|hevc|web-?dl|webrip|bluray|brrip|hdtv|aac|dts)\\b.*$")
    private val SPACES = Regex("\\s+")

    /** Reads [name] (a file name or title), falling back on the first line of [caption]. */
    fun parse(name: String, caption: String?): ParsedName {
        val base = name.replace(EXTENSION, "").replace(SEPARATORS, " ").trim()
            .ifBlank { caption?.lineSequence()?.firstOrNull()?.trim().orEmpty() }
        val episode = EPISODE.find(base)
        val year = YEAR.find(base)
        val cut = listOfNotNull(episode?.range?.first, year?.range?.first).filter { it > 0 }.minOrNull() ?: base.length
        val title = base.substring(0, cut).replace(TAGS, "").replace(SPACES, " ").trim(' ', '-', '(', '[')
        return ParsedName(
            title = title.ifBlank { base },
            year = year?.groupValues?.get(1)?.toIntOrNull(),
            season = episode?.let { (it.groupValues[1].ifEmpty { it.groupValues[3] }).toIntOrNull() },
            episode = episode?.let { (it.groupValues[2].ifEmpty { it.groupValues[4] }).toIntOrNull() },
        )
    }
}

/** The colour pairs (light, deep ARGB) for pictures drawn from a name. */
object NameColour {
    val pairs: List<Pair<Long, Long>> = listOf(
        0xFF5AA9F0 to 0xFF1E5A96, 0xFFF07A5A to 0xFF96321E, 0xFF5AD08C to 0xFF1E7846,
        0xFFB48CF0 to 0xFF5A329B, 0xFFF0C85A to 0xFF966E14, 0xFF5AD0D0 to 0xFF1E7373,
        0xFFF07AB4 to 0xFF961E5F, 0xFF9AA5B4 to 0xFF46505F,
    )

    fun pairOf(name: String?): Pair<Long, Long> = pairs[Math.floorMod((name?.trim()?.lowercase() ?: "").hashCode(), pairs.size)]
}

object NameInitial {
    /** The first letter or digit of [name], upper-cased, or null when there is none. */
    fun of(name: String?): String? {
        val text = name?.trim().orEmpty()
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (Character.isLetterOrDigit(cp)) return String(Character.toChars(cp)).uppercase()
            i += Character.charCount(cp)
        }
        return null
    }
}

/** Promotional covers: one small picture a chat puts on many different videos. */
object PromoCovers {
    /** From this many videos sharing one picture, it is a promotional cover. */
    const val SHARED_BY = 3

    class Found(val flagged: Set<Long>)

    fun of(items: Collection<MediaItem>): Found = Found(
        items.mapNotNull { item -> item.miniThumbnail?.takeIf { it.isNotEmpty() }?.let { keyOf(it) to item.title } }
            .groupBy({ it.first }, { it.second })
            .filterValues { titles -> titles.distinct().size >= SHARED_BY }.keys,
    )

    fun keyOf(bytes: ByteArray): Long {
        var h = -0x340d631b7bdddcdbL
        for (b in bytes) {
            h = h xor (b.toLong() and 0xff)
            h *= 0x100000001b3L
        }
        return h
    }
}
