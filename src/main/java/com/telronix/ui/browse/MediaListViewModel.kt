package com.telronix.ui.browse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telronix.data.ChatGrid
import com.telronix.data.ChatRepository
import com.telronix.data.Failures
import com.telronix.data.GlobalSearch
import com.telronix.data.MediaCursors
import com.telronix.data.MediaItem
import com.telronix.data.MediaName
import com.telronix.data.MediaPage
import com.telronix.data.PageQueries
import com.telronix.data.QueryKey
import com.telronix.data.SizeFilter
import com.telronix.data.Td
import com.telronix.data.VideoBatch
import com.telronix.data.VideoChange
import com.telronix.data.VideoFilter
import com.telronix.data.VideoSort
import com.telronix.data.batched
import com.telronix.platform.JobFailures
import com.telronix.ui.components.UiState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** What a chat's video list shows. */
data class MediaListState(
    val items: List<MediaItem>,
    val loadingMore: Boolean = false,
    val done: Boolean = false,
    val failure: String? = null,
)

/**
 * One chat's videos: the kept first page at once, then the service's pages as the list scrolls,
 * in the chosen sort and filter, with the service's new and deleted videos applied as they come.
 * [progress] tells how far a video was watched (null: not started); [onSearched] keeps a name
 * filter that stood a moment.
 */
class MediaListViewModel(
    val chatId: Long,
    private val memory: TopicMemory? = null,
    private val progress: (MediaItem) -> Float? = { null },
    private val onSearched: (suspend (String) -> Unit)? = null,
) : ViewModel(JobFailures.viewModelScope("MediaList")) {
    /** Where a chat's chosen forum topic is kept. */
    interface TopicMemory {
        suspend fun chosen(chatId: Long): Int?
        suspend fun remember(chatId: Long, topicId: Int)
    }

    val cache = PageQueries.cache

    /** The name filter typed on the page. */
    var query: String = ""
        private set

    /** The query the service was asked for. */
    var serverQuery: String = ""

    /** The size bounds the list keeps to (0: none). */
    var minBytes = 0L
    var maxBytes = 0L

    private var topic = 0
    private var loaded: List<MediaItem> = emptyList()
    private var cursors = MediaCursors()
    private var done = false
    private var loadingMore = false
    private var failure: String? = null
    private var opening: Job? = null

    private val sortState = MutableStateFlow(VideoSort.Newest)
    private val filterState = MutableStateFlow(VideoFilter.All)
    private val _state = MutableStateFlow<UiState<MediaListState>>(UiState.Loading(tip = FIRST_LOAD_TIP))

    val sort: StateFlow<VideoSort> = sortState.asStateFlow()
    val filter: StateFlow<VideoFilter> = filterState.asStateFlow()
    val state: StateFlow<UiState<MediaListState>> = _state.asStateFlow()

    /** Set once the "hidden by size" notice was raised. */
    var toldHidden = false
    val _hiddenNotice = MutableStateFlow<Int?>(null)
    val hiddenNotice: StateFlow<Int?> = _hiddenNotice.asStateFlow()

    /** Loaded videos the size bounds keep out. */
    val hiddenBySize: Int get() = loaded.count { !SizeFilter.matches(it.sizeBytes, minBytes, maxBytes) }

    init {
        viewModelScope.launch {
            memory?.let { m -> runCatching { m.chosen(chatId) }.getOrNull()?.let { topic = it } }
            open()
        }
        viewModelScope.launch { state.collect(WatchHiddenCollector(this@MediaListViewModel)) }
        viewModelScope.launch { state.collect(WatchSiblingsCollector(this@MediaListViewModel)) }
        viewModelScope.launch { state.collect(MediaListStateCollector(this)) }
        viewModelScope.launch {
            ChatIdFilterFlow(Td.videoChanges, this@MediaListViewModel).batched(CHANGES_MS)
                .map { listOf(VideoBatch(chatId, it)) }
                .collect(VideoBatchCollector(this@MediaListViewModel))
        }
    }

    fun gridKey(): QueryKey.ChatMedia? = QueryKey.ChatMedia(chatId, query, topic)

    private fun open() {
        opening?.cancel()
        loaded = emptyList()
        done = false
        failure = null
        _state.value = UiState.Loading(tip = FIRST_LOAD_TIP)
        val key = gridKey() ?: return
        opening = viewModelScope.launch {
            try {
                showKeptGrid(key)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Throwable) {
                failure = Failures.humanise(e)
                publish()
            }
        }
    }

    suspend fun firstPage(repo: ChatRepository): MediaPage = repo.mediaPage(chatId, MediaCursors(), serverQuery, ChatRepository.PAGE, topic)

    /** The items as this list shows them: on-device videos known as such. */
    fun marked(items: List<MediaItem>): List<MediaItem> = items

    /** Shows [grid]; true when more pages should follow at once. */
    fun show(grid: ChatGrid): Boolean {
        loaded = grid.items
        cursors = grid.cursors
        done = grid.done
        serverQuery = grid.serverQuery
        publish()
        return !done && shown().size < MIN_SHOWN
    }

    /** Shows the list again with what is known of the videos on the device. */
    fun refreshLocalAvailability() {
        loaded = marked(loaded)
        publish()
    }

    /**
     * Pages in from the service: one page when [asked], then on while the list shows fewer than
     * [MIN_SHOWN], until the end or until [key] is no longer this list's.
     */
    suspend fun pageMore(session: Td.Session, repo: ChatRepository, acc: List<MediaItem>, asked: Boolean, key: QueryKey.ChatMedia) {
        var more = asked
        var have = acc
        while (key == gridKey() && session.isCurrent() && !done && (more || shown().size < MIN_SHOWN)) {
            val page = repo.mediaPage(chatId, cursors, serverQuery, ChatRepository.PAGE, topic)
            if (key != gridKey()) return
            have = (have + marked(page.items)).distinctBy { it.id }
            loaded = (loaded + have).distinctBy { it.id }
            cursors = page.cursors
            done = page.endReached
            more = false
            publish()
        }
    }

    /** The next page, as the list nears its end. */
    fun loadMore() {
        val key = gridKey() ?: return
        if (loadingMore || done || opening?.isActive == true) return
        loadingMore = true
        failure = null
        publish()
        viewModelScope.launch {
            try {
                val session = Td.awaitAuthorizedSession()
                pageMore(session, ChatRepository(session.client), emptyList(), true, key)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Throwable) {
                failure = Failures.humanise(e)
            } finally {
                loadingMore = false
                publish()
            }
        }
    }

    fun search(text: String) {
        if (text == query) return
        query = text
        open()
        if (onSearched != null && GlobalSearch.searchable(text)) viewModelScope.launch { recordSearch(text, onSearched) }
    }

    fun setSort(sort: VideoSort) {
        sortState.value = sort
        publish()
    }

    fun setFilter(filter: VideoFilter) {
        filterState.value = filter
        publish()
    }

    /** Shows [topicId]'s videos (0: every topic) and remembers the choice. */
    fun setTopic(topicId: Int) {
        topic = topicId
        memory?.let { viewModelScope.launch { rememberTopic(it, topicId) } }
        open()
    }

    /** Applies the service's new and deleted videos of this chat. */
    fun applyChanges(batch: VideoBatch) {
        if (batch.chatId != chatId) return
        for (change in batch.changes) loaded = when (change) {
            is VideoChange.Added -> if (query.isBlank() && loaded.none { it.id == change.item.id }) listOf(change.item) + loaded else loaded
            is VideoChange.Removed -> loaded.filterNot { it.messageId == change.messageId }
        }
        gridKey()?.let { key -> cache.update<ChatGrid>(key) { it.copy(items = loaded) } }
        publish()
    }

    private fun shown(): List<MediaItem> {
        val kept = loaded.filter { SizeFilter.matches(it.sizeBytes, minBytes, maxBytes) && passes(it) }
        return when (sortState.value) {
            VideoSort.Newest -> kept.sortedWith(compareByDescending<MediaItem> { it.date }.thenByDescending { it.messageId })
            VideoSort.Oldest -> kept.sortedWith(compareBy<MediaItem> { it.date }.thenBy { it.messageId })
            VideoSort.Name -> kept.sortedBy { it.title.lowercase() }
            VideoSort.Year -> kept.sortedByDescending { yearOf(it) ?: 0 }
            VideoSort.Size -> kept.sortedByDescending { it.sizeBytes }
            VideoSort.Longest -> kept.sortedByDescending { it.durationSec }
            VideoSort.Unwatched -> kept.sortedBy { progress(it) != null }
        }
    }

    private fun passes(item: MediaItem): Boolean {
        val watched = progress(item)
        return when (filterState.value) {
            VideoFilter.All -> true
            VideoFilter.Unwatched -> watched == null
            VideoFilter.InProgress -> watched != null && watched < FINISHED
            VideoFilter.Watched -> watched != null && watched >= FINISHED
            VideoFilter.OnDevice -> item.onDevice
            VideoFilter.Shows -> episodeOf(item) != null
            VideoFilter.Singles -> episodeOf(item) == null
            VideoFilter.HighDefinition -> minOf(item.width, item.height).takeIf { it > 0 }?.let { it >= HD } ?: (item.height >= HD)
        }
    }

    private fun yearOf(item: MediaItem) = MediaName.parse(item.nameForParsing, item.caption).year
    private fun episodeOf(item: MediaItem) = MediaName.parse(item.nameForParsing, item.caption).episode

    private fun publish() {
        val items = shown()
        _state.value = when {
            items.isNotEmpty() -> UiState.Content(MediaListState(items, loadingMore, done, failure))
            failure != null && loaded.isEmpty() -> UiState.Error(failure!!)
            !done -> UiState.Loading(tip = FIRST_LOAD_TIP)
            else -> UiState.Empty(noVideosWithin(minBytes, maxBytes))
        }
    }

    companion object {
        /** Fewer shown videos than this page in more at once. */
        const val MIN_SHOWN = 12
        const val FINISHED = 0.9f
        const val HD = 720
        const val CHANGES_MS = 3_000L
    }
}
