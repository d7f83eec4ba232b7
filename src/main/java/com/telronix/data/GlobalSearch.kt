package com.telronix.data

import java.text.Normalizer
import kotlin.LazyThreadSafetyMode.PUBLICATION

/** A written search: [text] as typed (cleaned), [server] the words the service is asked, [quality] a quality the text names. */
data class SearchQuery(val text: String, val server: String, val quality: SearchQuality = SearchQuality.All) {
    /** Nothing to ask the service. */
    val isEmpty: Boolean get() = server.isEmpty()
}

/** The least picture height a result keeps to; [tag] is how it is written, null for any. */
enum class SearchQuality(val tag: String?, val height: Int) {
    All(null, 0),
    HD("720p", 720),
    FullHD("1080p", 1080),
    UltraHD("4K", 2160),
    ;

    companion object {
        /** The quality a written word names, or null. */
        fun ofWord(word: String): SearchQuality? = when (word.lowercase()) {
            "720p", "hd" -> HD
            "1080p", "1080i", "fhd" -> FullHD
            "2160p", "4k", "uhd" -> UltraHD
            else -> null
        }
    }
}

/** Which kind of chat is searched. */
enum class SearchChatType { All, Channels, Groups, People }

/** How results are ordered. */
enum class SearchSort { BestMatch, Newest, BestQuality, Largest }

/** The person's search filters; the defaults keep everything. */
data class SearchFilters(
    val quality: SearchQuality = SearchQuality.All,
    val chatType: SearchChatType = SearchChatType.All,
    /** Whether clips shorter than [GlobalSearch.CLIP_SEC] show. */
    val clips: Boolean = true,
    /** Whether archived chats are searched too. */
    val archived: Boolean = true,
) {
    /** The filters the service applies: a change asks it again. */
    val serverSide: Pair<SearchChatType, Boolean> get() = chatType to archived
}

/** A filter that keeps results out of sight. */
enum class HidingFilter { Quality, SmallClips, ChatType, Archived }

/** One result: the copies of one video, or the episodes of one show, under one [key]. */
data class ResultGroup(val key: String, val copies: List<MediaItem>) {
    private val names by lazy(PUBLICATION) { copies.associateWith(SeriesShelf::episodeOf) }

    val isShow: Boolean get() = names.values.any { it.episode != null }

    /** The copy that stands for the group: a show's first episode, else the best and newest copy. */
    val lead: MediaItem by lazy(PUBLICATION) {
        if (isShow) copies.minWith(compareBy({ names.getValue(it).season ?: 0 }, { names.getValue(it).episode ?: 0 }))
        else copies.maxWith(compareBy({ VideoCopies.heightOf(it) ?: 0 }, { it.date }))
    }

    val episodeCount: Int get() = names.values.filter { it.episode != null }.map { it.season to it.episode }.distinct().size
    val sizeRange: LongRange? get() = copies.map { it.sizeBytes }.filter { it > 0 }.takeIf { it.isNotEmpty() }?.let { it.min()..it.max() }
    val bestQuality: String? get() = copies.mapNotNull(VideoCopies::heightOf).maxOrNull()?.let(TelegramQualities::label)
    val chatIds: List<Long> get() = copies.map { it.chatId }.distinct()
    val fileCount: Int get() = VideoCopies.distinctFiles(copies).size

    /** What the detail page opens: the lead, with the other copies of a video as its versions. */
    fun asItem(): MediaItem = if (isShow || copies.size < 2) lead else lead.copy(versions = copies)
}

/** How copies of one video are recognised: items with one key are one result. */
fun interface SearchIdentity {
    fun keyOf(item: MediaItem): String

    companion object {
        /** A show's episodes go under its title; a video under its title, year and length in minutes; a copy split apart alone. */
        val default = SearchIdentity { item ->
            val name = SeriesShelf.episodeOf(item)
            val title = GlobalSearch.words(name.title).joinToString(" ")
            when {
                title.isEmpty() || VideoCorrections.state.value[item.id]?.apart == true -> item.id
                name.episode != null -> "show:$title"
                else -> "video:$title:${name.year ?: ""}:${item.durationSec / 60}"
            }
        }
    }
}

/** Where the next page of a search across chats starts. */
data class AllChatsCursor(val offset: String = "", val done: Boolean = false)

/** One page of a search across chats, with the chats its items came from. */
data class AllChatsPage(val items: List<MediaItem>, val chats: List<ChatBrief>, val cursor: AllChatsCursor)

/** The search across chats: how much it asks at once, and what it asks when nothing was found. */
object AllChatsSearch {
    const val PAGE = 50

    /** Service pages read for one page of the picked chats while none of their videos came. */
    const val READS = 3

    /** A broader question for [server] when it found nothing: its longest word, for two words or more. */
    fun fallbackQuery(server: String): String? =
        server.split(' ').filter { it.isNotEmpty() }.takeIf { it.size > 1 }?.maxBy { it.length }?.takeIf { it.length >= 3 }
}

/** The rules of the search across chats: reading the query, matching, grouping, order and filters. */
object GlobalSearch {
    /** A clip shorter than this (seconds) is a small clip. */
    const val CLIP_SEC = 60

    /** Results wanted on screen before paging stops by itself, and the pages read for them at most. */
    private const val WANTED = 20
    private const val MAX_PAGES = 5
    private const val MIN_CHARS = 2

    private val SPACES = Regex("\\s+")
    private val MARKS = Regex("\\p{M}+")
    private val NOT_WORD = Regex("[^\\p{L}\\p{N}]+")

    fun clean(text: String): String = text.trim().replace(SPACES, " ")

    /** Lower-case words of [text], accents and punctuation dropped. */
    fun words(text: String): List<String> =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(MARKS, "").split(NOT_WORD).filter { it.isNotEmpty() }

    /** The words are the service's question; a quality word ("1080p") is kept out of it and filters instead. */
    fun parse(text: String): SearchQuery {
        val clean = clean(text)
        val words = clean.split(' ').filter { it.isNotEmpty() }
        val quality = words.firstNotNullOfOrNull(SearchQuality::ofWord) ?: SearchQuality.All
        return SearchQuery(clean, words.filter { SearchQuality.ofWord(it) == null }.joinToString(" ").lowercase(), quality)
    }

    /** Worth asking and remembering: some words of at least [MIN_CHARS] characters. */
    fun searchable(q: String): Boolean = parse(q).server.length >= MIN_CHARS

    /** Other spellings of [server] that file names use: words joined by dots, or run together. */
    fun variants(server: String): List<String> {
        val words = server.split(' ').filter { it.isNotEmpty() }
        if (words.size < 2) return emptyList()
        return listOf(words.joinToString("."), words.joinToString("")).distinct() - server
    }

    /** Every written word begins a word of the item's names, or the words run together appear in them. */
    fun matchesLocally(item: MediaItem, q: SearchQuery, names: List<String>): Boolean {
        val wanted = words(q.server)
        if (wanted.isEmpty()) return false
        val hay = (listOf(item.fileName, item.title, item.caption.orEmpty()) + names).flatMap(::words)
        return wanted.all { w -> hay.any { it.startsWith(w) } } || wanted.joinToString("") in hay.joinToString("")
    }

    /** The device's [items] that match [q] in the chats [allowed] lets through (null: all). */
    fun localVideos(items: List<MediaItem>, q: SearchQuery, allowed: Set<Long>?, names: (MediaItem) -> List<String>): List<MediaItem> =
        items.filter { KidsLock.allows(allowed, it.chatId) && matchesLocally(it, q, names(it)) }

    /** Whether another page is worth reading: fewer than wanted shown, pages left, the service not done. */
    fun wantsMore(shown: Int, pages: Int, done: Boolean): Boolean = !done && shown < WANTED && pages < MAX_PAGES

    /** [items] added to [base] (a copy already there is replaced), in [sort]'s order. */
    fun merge(base: List<ResultGroup>, items: List<MediaItem>, q: SearchQuery, sort: SearchSort, identity: SearchIdentity): List<ResultGroup> {
        val groups = LinkedHashMap<String, List<MediaItem>>()
        base.forEach { groups[it.key] = it.copies }
        for (item in items) {
            val key = identity.keyOf(item)
            val copies = groups[key].orEmpty()
            val at = copies.indexOfFirst { it.id == item.id }
            groups[key] = if (at < 0) copies + item else copies.toMutableList().also { it[at] = item }
        }
        return order(groups.map { (key, copies) -> ResultGroup(key, copies) }, q, sort)
    }

    fun order(groups: List<ResultGroup>, q: SearchQuery, sort: SearchSort): List<ResultGroup> {
        val newest = compareByDescending<ResultGroup> { g -> g.copies.maxOf { it.date } }
        return groups.sortedWith(
            when (sort) {
                SearchSort.BestMatch -> compareByDescending<ResultGroup> { score(it, q) }.then(newest)
                SearchSort.Newest -> newest
                SearchSort.BestQuality -> compareByDescending<ResultGroup> { g -> g.copies.maxOf { VideoCopies.heightOf(it) ?: 0 } }.then(newest)
                SearchSort.Largest -> compareByDescending<ResultGroup> { it.sizeRange?.last ?: 0L }.then(newest)
            },
        )
    }

    /** The title a result shows: the show's or video's name, else the message's own title. */
    fun titleOf(group: ResultGroup): String = SeriesShelf.tileTitle(group.lead)

    /** The groups that [filters] and the quality [q] names let through. */
    fun filter(groups: List<ResultGroup>, filters: SearchFilters, q: SearchQuery): List<ResultGroup> {
        val least = maxOf(filters.quality.height, q.quality.height)
        return groups.filter { g ->
            (least == 0 || g.copies.any { (VideoCopies.heightOf(it) ?: 0) >= least }) &&
                (filters.clips || g.copies.any { it.durationSec <= 0 || it.durationSec >= CLIP_SEC })
        }
    }

    /**
     * The filters that keep [groups] out of sight: those whose lifting would show some (all of the
     * set ones when no one alone would); with no groups at all, the service-side ones that are set.
     */
    fun hiddenBy(groups: List<ResultGroup>, filters: SearchFilters, q: SearchQuery): List<HidingFilter> {
        if (groups.isEmpty()) return listOfNotNull(
            HidingFilter.ChatType.takeIf { filters.chatType != SearchChatType.All },
            HidingFilter.Archived.takeIf { !filters.archived },
        )
        val set = listOfNotNull(
            (HidingFilter.Quality to { filter(groups, filters.copy(quality = SearchQuality.All), q.copy(quality = SearchQuality.All)) })
                .takeIf { filters.quality != SearchQuality.All || q.quality != SearchQuality.All },
            (HidingFilter.SmallClips to { filter(groups, filters.copy(clips = true), q) }).takeIf { !filters.clips },
        )
        return set.filter { (_, lifted) -> lifted().isNotEmpty() }.ifEmpty { set }.map { it.first }
    }

    /** How well the result's title matches: the whole of it, its start, all its words, or less. */
    private fun score(group: ResultGroup, q: SearchQuery): Int {
        val title = words(titleOf(group))
        val wanted = words(q.server)
        return when {
            title == wanted -> 3
            title.take(wanted.size) == wanted -> 2
            wanted.all { it in title } -> 1
            else -> 0
        }
    }
}
