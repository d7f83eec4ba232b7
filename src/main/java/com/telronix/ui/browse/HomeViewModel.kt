package com.telronix.ui.browse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telronix.data.ChatGate
import com.telronix.data.ChatSummary
import com.telronix.data.HomeCache
import com.telronix.data.HomeRow
import com.telronix.data.KidsLock
import com.telronix.data.MediaItem
import com.telronix.data.MediaName
import com.telronix.data.NewEpisode
import com.telronix.data.NewEpisodes
import com.telronix.data.ResumeRecord
import com.telronix.data.ShowReached
import com.telronix.data.SizeFilter
import com.telronix.data.Td
import com.telronix.data.WatchedRecord
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home's data: the newest videos of the chats on show ([loaded], read through [source] under
 * [HomeFetches]' retries and stall watch), the recent videos across chats, the chats learned by id,
 * and the new episodes of followed shows. Chats on show are followed, so a new video re-reads its
 * chat; what was read is kept in [HomeCache] for the next start.
 */
class HomeViewModel(
    internal val source: HomeSource = TdHomeSource,
    internal val work: CoroutineDispatcher = Dispatchers.Default,
    internal val disk: CoroutineContext = Dispatchers.IO,
    clock: () -> Long = System::currentTimeMillis,
) : ViewModel() {
    /** Episodes started or watched, and the keys of their shows. */
    class Tracked(val inProgress: Set<String>, val shows: Set<String>)

    class NewInputs(
        val tracked: Tracked,
        val found: Map<String, List<MediaItem>>,
        val loaded: Map<Long, List<MediaItem>>,
        val recent: List<MediaItem>,
    ) {
        fun newEpisodes(): List<NewEpisode> =
            NewEpisodes.of(found.values.flatten() + loaded.values.flatten() + recent, tracked.shows, tracked.inProgress)
    }

    private val fetches = HomeFetches(viewModelScope, PARALLEL, clock)
    private val _loaded = MutableStateFlow<Map<Long, List<MediaItem>>>(emptyMap())
    val loaded: StateFlow<Map<Long, List<MediaItem>>> = _loaded.asStateFlow()
    private val _recent = MutableStateFlow<List<MediaItem>?>(null)
    val recent: StateFlow<List<MediaItem>?> = _recent.asStateFlow()
    /** Chats whose read stopped before their end. */
    private val _partial = MutableStateFlow<Set<Long>>(emptySet())
    val partial: StateFlow<Set<Long>> = _partial.asStateFlow()
    internal val _newEpisodes = MutableStateFlow<List<NewEpisode>>(emptyList())
    val newEpisodes: StateFlow<List<NewEpisode>> = _newEpisodes.asStateFlow()
    val stalled: StateFlow<Boolean> = fetches.stalled
    private val _ownChats = MutableStateFlow<List<ChatSummary>>(emptyList())
    val ownChats: StateFlow<List<ChatSummary>> = _ownChats.asStateFlow()
    internal val found = MutableStateFlow<Map<String, List<MediaItem>>>(emptyMap())
    internal val _refreshing = MutableStateFlow(false)
    internal val changedWhileBusy = HashSet<Long>()
    internal var changedFlush: Job? = null
    var lastRows: List<HomeRow> = emptyList()
    var rowsSettled = false

    private val tracked = MutableStateFlow<Tracked?>(null)
    private var shown: Set<Long> = emptySet()
    private var learned: Set<Long>? = null
    private var recentWanted = false
    private val follows = HashMap<Long, AutoCloseable?>()

    init {
        viewModelScope.launch {
            withContext(disk) { HomeCache.load() }?.let { cold ->
                // What was read this run wins over the snapshot.
                val read = _loaded.value.keys
                _loaded.update { cold.loaded + it }
                _recent.update { it ?: cold.recent }
                _partial.update { it + (cold.partial - read) }
                _ownChats.update { it.ifEmpty { cold.own } }
            }
            combine(loaded, recent, partial, ownChats) { l, r, p, o -> RestoreSnapshot()(l, r.orEmpty(), p, emptyMap(), o) }
                .drop(1).collectLatest { restoreSnapshot(it) }
        }
        viewModelScope.launch { source.changedChats().collect(ChangedChatsCollector(this@HomeViewModel)) }
        // Rows are read through the kids lock, so a change of the lock reads them again.
        viewModelScope.launch { ChatGate.allowed.drop(1).collect { chatsChanged(shown) } }
        viewModelScope.launch { Td.connected.drop(1).collect(ConnectionRetryCollector(this@HomeViewModel)) }
        viewModelScope.launch { fetches.busy.collect(BusyRefreshCollector(this@HomeViewModel)) }
        viewModelScope.launch {
            combine(tracked.filterNotNull(), found, loaded, recent) { t, f, l, r -> buildNewInputs(t, f, l, r.orEmpty()) }
                .collectLatest { loadNewEpisodes(it) }
        }
    }

    /** The chats whose rows Home shows: each is read and followed; once [ready], the others are let go. */
    fun fill(rows: List<ChatSummary>, ready: Boolean) {
        val ids = rows.map { it.id }.toSet()
        for (id in ids) {
            fetches.ask(chatKey(id)) { attempt { readChat(id) } }
            if (id !in follows) {
                follows[id] = null
                viewModelScope.launch {
                    val result = runCatching { source.follow(id) }
                    val releaser = result.getOrNull()
                    // A chat let go meanwhile is released at once; a failed follow is tried again on the next fill.
                    if (result.isFailure) follows.remove(id)
                    else if (id in follows) follows[id] = releaser else releaser?.close()
                }
            }
        }
        if (ready) (shown - ids).forEach { id ->
            fetches.forget(chatKey(id))
            follows.remove(id)?.close()
        }
        shown = if (ready) ids else shown + ids
    }

    fun setRecentWanted(wanted: Boolean) {
        recentWanted = wanted
    }

    fun requestRecent(fresh: Boolean = false) {
        fetches.ask(RECENT, fresh = fresh) { attempt { _recent.value = allowed(recentItems()) } }
    }

    /** Summaries of chats known only by id (the starred ones, those in recent videos). */
    fun learnChats(ids: Set<Long>) {
        if (ids == learned) return
        learned = ids
        fetches.ask(LEARN, fresh = true) { attempt { _ownChats.value = source.chatSummaries(ids) } }
    }

    /** Follows the shows of [resume] and [watched]: their other episodes are fetched, and the unstarted ones become new episodes. */
    suspend fun followShows(resume: List<ResumeRecord>, watched: Collection<WatchedRecord>) {
        val now = FollowShowsNext(resume, watched)()
        tracked.value = now
        val records = resume.map { Triple(it.chatId, it.messageId, it.title) } + watched.map { Triple(it.chatId, it.messageId, it.title) }
        for ((chatId, messageId, title) in records) {
            val name = MediaName.parse(title, null)
            val key = NewEpisodes.showKey(chatId, name)?.takeIf { it in now.shows } ?: continue
            if (fetches.settled(SHOW + key)) continue
            val item = RecordItems.lookup(chatId, messageId, source) ?: continue
            fetches.ask(SHOW + key) { RequestShow(ShowReached(key, chatId, item, name.title), this)() }
        }
    }

    /** New videos in [ids]: their rows and the recent videos are read again. */
    fun chatsChanged(ids: Set<Long>) {
        ids.filter { it in shown }.forEach { id -> fetches.ask(chatKey(id), fresh = true) { attempt { readChat(id) } } }
        if (recentWanted && ids.isNotEmpty()) requestRecent(fresh = true)
    }

    /** Reads again what failed. */
    fun retryFailed() {
        fetches.retryFailed()
    }

    /** Waits until no read is running. */
    suspend fun untilIdle() {
        fetches.busy.first { !it }
    }

    /** A show's files whose size is within the limits of a real episode (not a clip, not an archive). */
    suspend fun withinLimits(items: List<MediaItem>): List<MediaItem> {
        val (min, max) = defaultLimits()
        return items.filter { SizeFilter.matches(it.sizeBytes, min, max) }
    }

    /** The videos that pass the kids lock. */
    private fun allowed(items: List<MediaItem>): List<MediaItem> {
        val allowed = ChatGate.browsing.value
        return items.filter { KidsLock.allows(allowed, it.chatId) }
    }

    private suspend fun readChat(id: Long) {
        val (items, lane) = source.chatMediaRead(id)
        _loaded.update { it + (id to allowed(items)) }
        _partial.update { if (lane?.done == true) it - id else it + id }
    }

    private suspend fun attempt(read: suspend () -> Unit): HomeFetches.Outcome = try {
        read()
        HomeFetches.Outcome.Done
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        HomeFetches.Outcome.of(e)
    }

    override fun onCleared() {
        follows.values.forEach { it?.close() }
        follows.clear()
    }

    companion object {
        /** A show's files by key, with the time they were fetched. */
        val showCache: MutableMap<String, Pair<Long, List<MediaItem>>> = HashMap()

        private const val PARALLEL = 4
        private const val RECENT = "recent"
        private const val LEARN = "learn"
        private const val SHOW = "show:"

        private fun chatKey(id: Long) = "chat:$id"
    }
}
