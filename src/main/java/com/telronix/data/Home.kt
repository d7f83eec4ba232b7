package com.telronix.data

import com.telronix.online.MetaInfo
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** A video left part-way: where it stopped, as the player recorded it. [title] is the name it was parsed from. */
data class ResumeRecord(
    val chatId: Long,
    val messageId: Long,
    val title: String,
    val positionMs: Long,
    val durationMs: Long,
    val at: Long,
) {
    val remainingMs: Long get() = (durationMs - positionMs).coerceAtLeast(0L)
    val fraction: Float get() = if (durationMs <= 0L) 0f else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
}

/** A video, or with [show] a whole show ([Series.key]), saved to watch later. */
data class WatchLaterRecord(val chatId: Long, val messageId: Long, val title: String, val at: Long, val show: String? = null) {
    companion object {
        fun showId(chatId: Long, seriesKey: String): String = "$chatId/$seriesKey"

        fun ofShow(series: Series, chatTitle: String, at: Long): WatchLaterRecord =
            WatchLaterRecord(series.chatId, series.cover.messageId, series.cover.nameForParsing, at, series.key)
    }
}

/** A video watched to its end. */
data class WatchedRecord(val chatId: Long, val messageId: Long, val title: String, val at: Long)

/** The item a record stands for, until the service gives the whole of it. */
fun recordItem(chatId: Long, messageId: Long, title: String) = MediaItem("$chatId:$messageId", chatId, messageId, title)

/** What Home shows: rows of the starred chats, and the recent videos. */
data class HomeLayout(val starredRows: Boolean = true, val needsRecent: Boolean = true) {
    companion object {
        /** The chats the user added, in the chat list's order. */
        fun chosenChats(chats: List<ChatSummary>, addedIds: Set<Long>): List<ChatSummary> = chats.filter { it.id in addedIds }
    }
}

/** One episode of a show, with its season and number. */
data class SeriesEpisode(val item: MediaItem, val season: Int, val episode: Int) {
    /** The files of this episode: its own and the other versions of it. */
    val copies: List<MediaItem> get() = (listOf(item) + item.versions).distinctBy { it.id }

    fun watched(finished: (MediaItem) -> Boolean): Boolean = copies.any(finished)

    /** Whether [other] is the same episode of the show, whichever copy it holds. */
    fun sameAs(other: SeriesEpisode): Boolean = season == other.season && episode == other.episode
}

data class SeriesSeason(val number: Int, val episodes: List<SeriesEpisode>)

/** A show: the episodes of one title in one chat. [key] is [NewEpisodes.showKey]. */
data class Series(val key: String, val title: String, val chatId: Long, val seasons: List<SeriesSeason>) {
    val episodes: List<SeriesEpisode> get() = seasons.flatMap { it.episodes }
    val episodeCount: Int get() = seasons.sumOf { it.episodes.size }
    /** The first episode stands for the show. */
    val cover: MediaItem get() = episodes.first().item

    companion object {
        /** The show of [items] (episodes of one title), seasons and episodes in order. */
        fun of(key: String, items: List<MediaItem>): Series {
            val episodes = items.map { val n = SeriesShelf.episodeOf(it); SeriesEpisode(it, n.season ?: 1, n.episode ?: 0) }
                .distinctBy { it.season to it.episode }
            val seasons = episodes.groupBy { it.season }.toSortedMap()
                .map { (n, list) -> SeriesSeason(n, list.sortedBy { it.episode }) }
            return Series(key, SeriesShelf.episodeOf(items.first()).title, items.first().chatId, seasons)
        }
    }
}

/** How far a show is watched; [like] is the copy played last, whose kind of file the next pick prefers. */
data class SeriesProgress(val watched: Int, val total: Int, val like: MediaItem? = null) {
    val finished: Boolean get() = total > 0 && watched >= total
}

/** What stands on a shelf: one video, or a show of several episodes. */
sealed interface ShelfEntry {
    val item: MediaItem

    data class File(override val item: MediaItem) : ShelfEntry
    data class Show(val series: Series) : ShelfEntry {
        override val item: MediaItem get() = series.cover
    }
}

/** An episode of a followed show that the user hasn't started. */
data class NewEpisode(val item: MediaItem, val show: String)

/** The shows the user follows: those they started or finished an episode of. */
object NewEpisodes {
    /** A show's key: its chat and title; null for a video that isn't an episode. */
    fun showKey(chatId: Long, name: ParsedName): String? =
        if (name.episode == null) null else "$chatId:${name.title.lowercase()}"

    fun showKey(item: MediaItem): String? = showKey(item.chatId, SeriesShelf.episodeOf(item))

    /** Ids of the videos started or watched. */
    fun inProgress(resume: List<ResumeRecord>, watched: Collection<WatchedRecord>): Set<String> =
        resume.map { "${it.chatId}:${it.messageId}" }.toSet() + watched.map { "${it.chatId}:${it.messageId}" }

    /** The followed shows, each with the last time one of its episodes was played. */
    fun touchTimes(resume: List<ResumeRecord>, watched: Collection<WatchedRecord>): Map<String, Long> {
        val times = HashMap<String, Long>()
        fun touch(chatId: Long, title: String, at: Long) {
            val key = showKey(chatId, MediaName.parse(title, null)) ?: return
            times[key] = maxOf(times[key] ?: 0L, at)
        }
        resume.forEach { touch(it.chatId, it.title, it.at) }
        watched.forEach { touch(it.chatId, it.title, it.at) }
        return times
    }

    /** How many episodes came after the last one started: none until one is. */
    fun inSeries(series: Series, started: (MediaItem) -> Boolean, touchedAt: (MediaItem) -> Long?): Int {
        val episodes = series.episodes
        val last = episodes.indexOfLast { it.copies.any(started) }
        if (last < 0) return 0
        val touched = episodes[last].copies.mapNotNull(touchedAt).maxOrNull()
        return episodes.drop(last + 1).count { ep ->
            ep.copies.none(started) && (touched == null || ep.item.date * 1000L > touched)
        }
    }

    /** The unstarted episodes of [shows] among [items], newest first. */
    fun of(items: List<MediaItem>, shows: Set<String>, started: Set<String>): List<NewEpisode> =
        items.asSequence().distinctBy { it.id }.filter { it.id !in started }
            .mapNotNull { item -> showKey(item)?.takeIf { it in shows }?.let { NewEpisode(item, it) } }
            .sortedByDescending { it.item.date }.take(NEW_MAX).toList()

    private const val NEW_MAX = 20
}

/** One row of Home. */
sealed interface HomeRow {
    data class Continue(val records: List<ResumeRecord>) : HomeRow
    data class WatchLater(val records: List<WatchLaterRecord>) : HomeRow
    data class NewEpisodes(val episodes: List<NewEpisode>) : HomeRow
    /** A chat's newest videos; [more] when the chat holds more than were read. */
    data class Chat(val chatId: Long, val title: String, val loaded: Boolean, val entries: List<ShelfEntry>, val more: Boolean = false) : HomeRow
    /** The newest videos across chats, or across the starred ones only. */
    data class Recent(val starredOnly: Boolean, val loaded: Boolean, val entries: List<ShelfEntry>) : HomeRow
}

/** Builds Home's rows from what was read. */
object HomeRows {
    /** The starred chats, in the chat list's order. */
    fun favouriteChats(chats: List<ChatSummary>, favourites: Set<Long>): List<ChatSummary> = chats.filter { it.id in favourites }

    /** Chats for Home when the user chose none: the starred ones, then those with the most recent videos. */
    fun homeChats(chats: List<ChatSummary>, favourites: Set<Long>, recent: List<MediaItem>): List<ChatSummary> {
        val counts = recent.groupingBy { it.chatId }.eachCount()
        val busy = chats.filter { (counts[it.id] ?: 0) > 0 }.sortedByDescending { counts[it.id] }
        return (favouriteChats(chats, favourites) + busy).distinctBy { it.id }.take(HOME_CHATS)
    }

    /** Videos as shelf entries: two or more episodes of one show stand as the show. */
    fun shelve(items: List<MediaItem>): List<ShelfEntry> {
        val shows = items.groupBy { NewEpisodes.showKey(it) }
        val placed = HashSet<String>()
        return items.mapNotNull { item ->
            val key = NewEpisodes.showKey(item)
            val episodes = key?.let { shows[it] }
            when {
                key == null || episodes == null || episodes.size < 2 -> ShelfEntry.File(item)
                placed.add(key) -> ShelfEntry.Show(Series.of(key, episodes))
                else -> null
            }
        }
    }

    /** A row's whole list of [items] as entries; null for rows that list records. */
    fun seeAll(row: HomeRow, items: List<MediaItem>): List<ShelfEntry>? = when (row) {
        is HomeRow.Chat, is HomeRow.Recent -> shelve(items)
        else -> null
    }

    /**
     * The rows, in order: Continue, New episodes, Watch later, Recent, then one per chat of [chats].
     * A chat not read yet gives a row still loading; an empty one is left out, or filled from [recent]
     * with [fillEmptyChatsFromRecent]. [recentFrom] narrows Recent to those chats; without it, Recent
     * keeps to the starred chats once there are [recentOnPlexMinStarred] of them, unless
     * [emptyChatsFromRecent] (no chat chosen) wants every chat.
     */
    @Suppress("LongParameterList")
    fun build(
        continueWatching: List<ResumeRecord>,
        chats: List<ChatSummary>,
        loaded: Map<Long, List<MediaItem>>,
        recent: List<MediaItem>?,
        partial: Set<Long>,
        watchLater: List<WatchLaterRecord>,
        newEpisodes: List<NewEpisode>,
        recentOnPlexMinStarred: Int,
        favouriteIds: Set<Long>,
        fillEmptyChatsFromRecent: Boolean,
        recentFromPending: Boolean,
        layout: HomeLayout,
        recentFrom: List<Long>?,
        emptyChatsFromRecent: Boolean,
    ): List<HomeRow> {
        val rows = ArrayList<HomeRow>()
        if (continueWatching.isNotEmpty()) rows += HomeRow.Continue(continueWatching.sortedByDescending { it.at })
        if (newEpisodes.isNotEmpty()) rows += HomeRow.NewEpisodes(newEpisodes)
        if (watchLater.isNotEmpty()) rows += HomeRow.WatchLater(watchLater.sortedByDescending { it.at })
        if (layout.needsRecent) {
            val from = recentFrom?.toSet()
            val starredOnly = from == null && !emptyChatsFromRecent && favouriteIds.size >= recentOnPlexMinStarred
            val pool = recent.orEmpty().filter { from?.contains(it.chatId) ?: (!starredOnly || it.chatId in favouriteIds) }
            val ready = recent != null && !recentFromPending
            if (!ready || pool.isNotEmpty()) rows += HomeRow.Recent(starredOnly, ready, shelve(pool.take(RECENT_MAX)))
        }
        for (chat in chats) {
            val items = loaded[chat.id]
                ?.ifEmpty { if (fillEmptyChatsFromRecent) recent.orEmpty().filter { it.chatId == chat.id } else emptyList() }
            when {
                items == null -> rows += HomeRow.Chat(chat.id, chat.title, loaded = false, entries = emptyList())
                items.isNotEmpty() -> rows += HomeRow.Chat(chat.id, chat.title, loaded = true, entries = shelve(items), more = chat.id in partial)
            }
        }
        return rows
    }

    private const val HOME_CHATS = 8
    private const val RECENT_MAX = 30
}

/** What Home last showed, kept on disk so a cold start shows it at once. */
object HomeCache {
    data class Snapshot(
        val loaded: Map<Long, List<MediaItem>>,
        val recent: List<MediaItem>,
        val partial: Set<Long>,
        val art: Map<String, MediaItem>,
        val savedAt: Long,
        val own: List<ChatSummary>,
    ) : Serializable {
        fun isEmpty(): Boolean = loaded.isEmpty() && recent.isEmpty() && own.isEmpty()
    }

    private val file: File get() = File(DataHome.dir, "home-cache.bin")

    /** Blocking: writes the snapshot. */
    fun save(snapshot: Snapshot) {
        file.parentFile.mkdirs()
        ObjectOutputStream(file.outputStream().buffered()).use { it.writeObject(snapshot) }
    }

    /** Blocking: the last snapshot, or null when there is none or it can't be read. */
    fun load(): Snapshot? = runCatching {
        ObjectInputStream(file.inputStream().buffered()).use { it.readObject() as Snapshot }
    }.getOrNull()

    fun clear() {
        file.delete()
    }
}

/** A candidate for Home's featured hero: a video, or a show through its cover. */
data class FeaturedPick(val key: String, val item: MediaItem, val series: Series? = null) {
    val isShow: Boolean get() = series != null
}

/** Which featured picks have what the hero shows: a backdrop and an overview. */
object HomeFeatured {
    fun isComplete(info: MetaInfo): Boolean = info.backdropUrl != null && info.overview.isNotBlank()

    /**
     * Keys of at most [limit] complete picks, in the candidates' order. Picks already [isChecked]
     * (answered from the cache) are decided [complete] first; the others in parallel only while
     * the checked ones fall short.
     */
    suspend fun completeKeys(
        candidates: List<FeaturedPick>,
        isChecked: (String) -> Boolean,
        complete: suspend (FeaturedPick) -> Boolean,
        scope: CoroutineScope,
        backgroundDispatcher: CoroutineDispatcher,
        limit: Int,
    ): Set<String> {
        suspend fun completeOf(picks: List<FeaturedPick>): Set<String> = picks
            .map { pick -> scope.async(backgroundDispatcher) { pick.key.takeIf { runCatching { complete(pick) }.getOrDefault(false) } } }
            .awaitAll().filterNotNull().toSet()
        val (checked, unchecked) = candidates.partition { isChecked(it.key) }
        val found = completeOf(checked).let { if (it.size >= limit) it else it + completeOf(unchecked) }
        return candidates.map { it.key }.filter { it in found }.take(limit).toSet()
    }
}

/** A followed show reached through one of its episodes: [searchFor] finds its other files in the chat. */
data class ShowReached(val key: String, val chatId: Long, val item: MediaItem, val searchFor: String)

/** Growing a show from its chat's listing. */
object SeriesFill {
    /** What to search its chat for: the show's title. */
    fun queryOf(series: Series): String? = series.title.takeIf { it.isNotBlank() }

    /** [series] with those of [items] that are its episodes. */
    fun merge(series: Series, items: List<MediaItem>): Series =
        Series.of(series.key, series.episodes.map { it.item } + items.filter { NewEpisodes.showKey(it) == series.key })
}
