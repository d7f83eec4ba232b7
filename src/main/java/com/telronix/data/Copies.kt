package com.telronix.data

import com.telronix.i18n.L
import com.telronix.online.KnownMedia
import java.util.concurrent.ConcurrentHashMap

/** What a video's file name tells of its picture, sound and origin. */
data class Facts(
    val resolution: String? = null,
    val videoCodec: String? = null,
    val dynamicRange: String? = null,
    val source: String? = null,
    val audio: String? = null,
    /** BCP-47 tags. */
    val languages: List<String> = emptyList(),
)

object MediaFacts {
    private val CODECS = listOf(
        Regex("(?i)\\b(x265|h\\.?265|hevc)\\b") to "HEVC", Regex("(?i)\\b(x264|h\\.?264|avc)\\b") to "H.264",
        Regex("(?i)\\bav1\\b") to "AV1", Regex("(?i)\\bvp9\\b") to "VP9",
    )
    private val RANGES = listOf(
        Regex("(?i)\\b(dv|dovi|dolby[ ._-]?vision)\\b") to "Dolby Vision", Regex("(?i)\\bhdr10(\\+|plus)") to "HDR10+",
        Regex("(?i)\\bhdr(10)?\\b") to "HDR",
    )
    private val SOURCES = listOf(
        Regex("(?i)\\bremux\\b") to "Remux", Regex("(?i)\\b(blu[ ._-]?ray|bdrip|brrip)\\b") to "Blu-ray",
        Regex("(?i)\\bweb[ ._-]?(dl|rip)?\\b") to "Web", Regex("(?i)\\bhdtv\\b") to "TV", Regex("(?i)\\bdvd(rip)?\\b") to "DVD",
    )
    private val AUDIO = listOf(
        Regex("(?i)\\batmos\\b") to "Dolby Atmos", Regex("(?i)\\btruehd\\b") to "Dolby TrueHD", Regex("(?i)\\bdts[ ._-]?hd\\b") to "DTS-HD",
        Regex("(?i)\\bdts\\b") to "DTS", Regex("(?i)\\b(ddp|eac3|dd\\+)") to "Dolby Digital Plus", Regex("(?i)\\b(ac3|dd)\\b") to "Dolby Digital",
        Regex("(?i)\\baac\\b") to "AAC", Regex("(?i)\\bflac\\b") to "FLAC",
    )
    private val CHANNELS = Regex("(?<!\\d)([257])[ ._]([01])\\b")
    private val HEIGHT = Regex("(?i)\\b(2160|1080|720|576|480)[pi]\\b|\\b(4k|uhd)\\b")
    private val LANGUAGES = mapOf(
        "eng" to "en", "rus" to "ru", "ger" to "de", "deu" to "de", "fre" to "fr", "fra" to "fr", "spa" to "es",
        "ita" to "it", "jpn" to "ja", "kor" to "ko", "chi" to "zh", "ukr" to "uk", "por" to "pt", "pol" to "pl",
    )

    /** The facts [name] gives, with the picture's [height] where the file has one. */
    fun read(name: String, width: Int, height: Int): Facts {
        fun first(table: List<Pair<Regex, String>>) = table.firstOrNull { it.first.containsMatchIn(name) }?.second
        val named = HEIGHT.find(name)?.let { m -> m.groupValues[1].toIntOrNull() ?: 2160 }
        val audio = first(AUDIO)?.let { a -> CHANNELS.find(name)?.let { "$a ${it.groupValues[1]}.${it.groupValues[2]}" } ?: a }
        val languages = Regex("[A-Za-z]+").findAll(name).mapNotNull { LANGUAGES[it.value.lowercase()] }.distinct().toList()
        return Facts(
            resolution = (height.takeIf { it > 0 } ?: named)?.let(TelegramQualities::label),
            videoCodec = first(CODECS), dynamicRange = first(RANGES), source = first(SOURCES), audio = audio, languages = languages,
        )
    }

    fun of(item: MediaItem): Facts = read(item.nameForParsing, item.width, item.height)
}

/** Labels for the heights the service offers a video in. */
object TelegramQualities {
    fun label(height: Int): String = if (height >= 2160) "4K" else "${height}p"
}

/** The quality label of a copy of known height. */
fun copyQuality(item: MediaItem): String = VideoCopies.heightOf(item)?.let(TelegramQualities::label).orEmpty()

/** The copies of one video: their files, heights and how they play here. */
object VideoCopies {
    /** The picture's height: the file's own, else what its name says; null when neither is known. */
    fun heightOf(item: MediaItem): Int? =
        item.height.takeIf { it > 0 } ?: MediaFacts.of(item).resolution?.let { if (it == "4K") 2160 else it.removeSuffix("p").toIntOrNull() }

    fun qualityLabel(item: MediaItem): String? = heightOf(item)?.let(TelegramQualities::label)

    /** Whether this computer plays the copy smoothly; null while that is unknown (decoders aren't probed). */
    fun playsSmoothlyHere(item: MediaItem): Boolean? = null

    val deviceWord: String get() = L.copyDeviceWord

    /** One entry per file behind [versions] (a file posted twice is one), with every version of it, in first-seen order. */
    fun distinctFiles(versions: List<MediaItem>): List<Pair<MediaItem, List<MediaItem>>> =
        versions.groupBy { it.telegramFileUniqueId.ifEmpty { it.telegramMessageId } }.values.map { it.first() to it }
}

/** The quality the user asked the service for, per video; 0 is the original upload. */
object QualityWish {
    private val wishes = ConcurrentHashMap<String, Int>()

    fun peek(chatId: Long, messageId: Long): Int? = wishes["$chatId:$messageId"]

    fun put(chatId: Long, messageId: Long, height: Int) {
        wishes["$chatId:$messageId"] = height
    }

    /** The file that plays [item]: the wished quality's, else the original upload's. */
    fun fileOf(item: MediaItem): Int = item.qualities.firstOrNull { it.height == peek(item.chatId, item.messageId) }?.fileId ?: item.fileId
}

/** The titles of the chats read so far, for naming where a copy was posted. */
object CopyHandoff {
    internal val titles = ConcurrentHashMap<Long, String>()

    fun chatTitleOf(item: MediaItem): String? = titles[item.chatId]
}

/** A video posted in parts ("part 2 of 3", "CD1"): which part a file is and which parts are missing. */
object SplitPieces {
    private val PART = Regex("(?i)\\b(?:part|pt|cd|disc)[ ._-]*(\\d{1,2})(?:[ ._-]*(?:of|/)[ ._-]*(\\d{1,2}))?\\b")

    /** The part [item] is, and how many there are when its name says. */
    fun pieceOf(item: MediaItem): Pair<Int, Int?>? =
        PART.find(item.nameForParsing)?.let { it.groupValues[1].toInt() to it.groupValues[2].toIntOrNull() }

    /** The name without its part marker and extension, shared by all the parts. */
    private fun baseOf(item: MediaItem): String = PART.replace(item.nameForParsing.substringBeforeLast('.'), "").trim().lowercase()

    fun countLabel(item: MediaItem): String? = pieceOf(item)?.let { (n, of) -> if (of != null) L.splitPartOf(n, of) else L.splitPart(n) }

    fun sizeFact(item: MediaItem, size: String): String = countLabel(item)?.let { "$size · $it" } ?: size

    /** For a joined video, the parts its chat lacks; null when none is missing or the count is unknown. */
    fun missingLine(item: MediaItem): String? {
        val total = pieceOf(item)?.second ?: return null
        val base = baseOf(item)
        val parts = KnownMedia.all().filter { it.chatId == item.chatId && baseOf(it) == base } + item
        val present = parts.mapNotNull { pieceOf(it)?.first }.toSet()
        val missing = (1..total).filter { it !in present }
        return if (missing.isEmpty()) null else L.splitMissing(missing.joinToString(", "))
    }
}
