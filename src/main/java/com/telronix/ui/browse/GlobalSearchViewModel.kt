package com.telronix.ui.browse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telronix.data.AllChatsCursor
import com.telronix.data.AllChatsPage
import com.telronix.data.AllChatsSearch
import com.telronix.data.ChatBrief
import com.telronix.data.ChatGate
import com.telronix.data.Failures
import com.telronix.data.GlobalSearch
import com.telronix.data.KidsLock
import com.telronix.data.MediaItem
import com.telronix.data.PageQueries
import com.telronix.data.QueryCache
import com.telronix.data.QueryKey
import com.telronix.data.ResultGroup
import com.telronix.data.SearchFilters
import com.telronix.data.SearchIdentity
import com.telronix.data.SearchQuery
import com.telronix.data.SearchSort
import com.telronix.data.VideoCorrections
import com.telronix.online.KnownMedia
import com.telronix.online.MetaResult
import com.telronix.online.OnlineMetadata
import com.telronix.platform.JobFailures
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GlobalSearchViewModel(
    private val source: VideoSearchSource = VideoSearchSource.Telegram,
    private val onSearched: (suspend (String) -> Unit)? = null,
    /** Media already known on the device. See [KnownMedia]. */
    internal val known: () -> List<MediaItem> = { KnownMedia.all() },
    /** How long a burst of typing waits before anything is fetched. */
    private val settleMs: Long = SETTLE_MS,
    /** How long a result must stand before it counts as a search. */
    private val rememberMs: Long = REMEMBER_MS,
    /** How copies of one video are recognised. See [SearchIdentity]. */
    private val identity: SearchIdentity = SearchIdentity.default,
    /** Only the telegram source shares the page cache. */
    private val cache: QueryCache? = if (source == VideoSearchSource.Telegram) PageQueries.cache else null,
    /** Where regrouping and local matching run. */
    private val work: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel(JobFailures.viewModelScope("GlobalSearch")) {
    internal val _state = MutableStateFlow(GlobalSearchState())
    val state: StateFlow<GlobalSearchState> = _state.asStateFlow()

    /** Further media matched on the device besides [known]. */
    @Volatile var alsoKnown: List<MediaItem> = emptyList()
    private var job: Job? = null
    /** The device's own matches for a narrowed query. */
    private var localJob: Job? = null
    /** The wait before a result is called a search. */
    private var rememberJob: Job? = null
    private var cursor = AllChatsCursor()
    private var serverQuery = ""
    /**
     * The server question that was last asked, or whose cached answer is on
     * screen; empty when no answer stands.
     */
    private var asked = ""
    /** Device matches of the current written query, kept to regroup when a server page arrives. */
    private var localNow: List<MediaItem> = emptyList()

    init {
        // Which chats may be searched changed: ask again under the new gate.
        viewModelScope.launch {
            // A StateFlow collector gets the current value at once. retry does nothing while the
            // query is blank.
            ChatGate.browsing.collect { retry() }
        }
        // A copy split apart or joined again (or renamed): the results on screen group anew.
        viewModelScope.launch {
            VideoCorrections.state.collect { regroup { GlobalSearch.merge(emptyList(), it.groups.flatMap(ResultGroup::copies), it.query, it.sort, identity) } }
        }
    }

    /** Text has changed: wait for typing to settle before searching. */
    fun type(text: String) = start(text, settleMs)

    /**
     * Return was pressed. Search now, unless the answer on screen already
     * stands for exactly this question.
     */
    fun submit(text: String = _state.value.query.text) {
        val query = GlobalSearch.parse(text)
        val current = _state.value
        // An error, offline state or flood countdown means no answer stands, so return fetches
        // again.
        val settled = query == current.query && !query.isEmpty &&
            asked == query.server &&
            !current.settling && current.error == null && !current.offline &&
            current.floodWait == 0
        if (!settled) start(text, settle = 0L, force = true)
        // The question is remembered either way.
        remember(text)
    }

    /** Record a question. */
    fun remember(text: String = _state.value.query.text) {
        val query = GlobalSearch.clean(text)
        if (!GlobalSearch.searchable(query)) return
        // runCatching keeps a failing onSearched from reaching the scope.
        viewModelScope.launch { runCatching { onSearched?.invoke(query) } }
    }

    fun setFilters(filters: SearchFilters) {
        val old = _state.value.filters
        _state.update { it.copy(filters = filters) }
        // Chips that travel to the server change the answer: fetch again.
        if (filters.serverSide != old.serverSide && !_state.value.query.isEmpty) {
            start(_state.value.query.text, settle = 0L, force = true)
        }
    }

    /** Reorder what is on screen. Never calls the server. */
    fun setSort(sort: SearchSort) = _state.update {
        it.copy(groups = GlobalSearch.order(it.groups, it.query, sort), sort = sort)
    }

    fun clearFilters() = setFilters(SearchFilters())

    // ── loading ──────────────────────────────────────────────────────────────

    /** Scroll ended: fetch the next server page. */
    fun loadMore() {
        val current = _state.value
        if (current.query.isEmpty || current.busy || current.loadingMore ||
            current.endReached || current.error != null || current.offline
        ) return
        // One request at a time.
        if (job?.isActive == true) return
        // Paging stops once 300 groups are on screen.
        if (current.groups.size >= 300) return
        _state.update { it.copy(loadingMore = true) }
        job = viewModelScope.launch {
            // serverQuery may be the variant spelling that found the first page, so later pages
            // continue with those words.
            runCatching { source.page(serverQuery, cursor, current.filters) }
                .onSuccess { page ->
                    cursor = page.cursor
                    // keepNext only appends to an entry that keepFirst started. With no entry its
                    // lambda yields null.
                    keepNext(current.query, current.filters, page)
                    absorb(page)
                    _state.update { it.copy(loadingMore = false, endReached = page.cursor.done) }
                }
                .onFailure { err ->
                    if (err is CancellationException) throw err
                    _state.update { it.copy(loadingMore = false) } // quietly: what is on screen stays
                }
        }
    }

    fun retry() {
        val text = _state.value.query.text
        if (text.isNotBlank()) start(text, 0L, force = true)
    }

    /** Network returned. The screen was empty for a reason that is gone. */
    fun reconnected() { if (_state.value.offline) retry() }

    /** Whether the item is still at the source; an item that is gone leaves the results. */
    suspend fun check(item: MediaItem): Boolean {
        // A failed check counts as still there. Only a definite false removes the item.
        val there = runCatching { source.stillThere(item) }.getOrNull()
        if (there == false) {
            _state.update { s ->
                s.copy(groups = s.groups.mapNotNull { g ->
                    val left = g.copies.filterNot { it.id == item.id }
                    // A group whose last copy is removed leaves the results.
                    if (left.isEmpty()) null else g.copy(copies = left)
                })
            }
        }
        return there != false
    }

    // ── the one job ──────────────────────────────────────────────────────────

    private fun start(text: String, settle: Long, force: Boolean = false) {
        val query = GlobalSearch.parse(text)
        val current = _state.value
        if (!force && query == current.query) return
        val allowed = ChatGate.browsing.value
        // The device can't tell a video's chat type or list: under those filters only the service answers.
        val deviceAnswers = current.filters.serverSide == SearchFilters().serverSide

        // Same server question, already asked or still settling, with nothing
        // standing in the way: only the device's matches are narrowed.
        val sealed = !force && !query.isEmpty && query.server == current.query.server &&
            (asked == query.server || current.settling) &&
            current.error == null && !current.offline && current.floodWait == 0
        if (sealed) {
            _state.update { it.copy(query = query) }
            localJob?.cancel()
            localJob = viewModelScope.launch {
                val local = withContext(work) {
                    (known() + alsoKnown).filter {
                        deviceAnswers && KidsLock.allows(allowed, it.chatId) && GlobalSearch.matchesLocally(it, query, onlineNames(it))
                    }
                }
                localNow = local
                regroup {
                    GlobalSearch.merge(GlobalSearch.order(it.groups, query, it.sort), local, query, it.sort, identity)
                }
            }
            return
        }

        job?.cancel()
        localJob?.cancel()
        rememberJob?.cancel()
        cursor = AllChatsCursor()
        asked = ""
        if (query.isEmpty) {
            localNow = emptyList()
            // Filters and sort survive clearing the query.
            _state.value = GlobalSearchState(query = query, filters = current.filters, sort = current.sort)
            return
        }
        localNow = emptyList()

        // What was fetched earlier is drawn before anything is fetched again.
        val kept: QueryCache.Cached<Answer>? = cache?.peek(keyOf(query, current.filters), 300_000L)
        if (kept != null) {
            serverQuery = kept.data.serverQuery
            cursor = kept.data.cursor
            asked = query.server
        }

        // Groups and chats on screen are carried so the list does not blank while the new answer
        // loads. Every other field starts anew from the defaults of GlobalSearchState.
        _state.value = GlobalSearchState(
            query = query,
            groups = current.groups,
            filters = current.filters,
            sort = current.sort,
            chats = current.chats,
            searching = settle <= 0,
            settling = settle > 0,
        )

        job = viewModelScope.launch {
            // The device answers at once.
            val local = withContext(work) {
                (known() + alsoKnown).filter {
                    deviceAnswers && KidsLock.allows(allowed, it.chatId) && GlobalSearch.matchesLocally(it, query, onlineNames(it))
                }
            }
            localNow = local
            regroup { state ->
                // Groups on screen are carried only while they still match
                // what is now written.
                val kept = state.groups.filter { g -> g.copies.any { GlobalSearch.matchesLocally(it, query, onlineNames(it)) } }
                val carried = GlobalSearch.order(kept, query, state.sort)
                GlobalSearch.merge(carried, local, query, state.sort, identity)
            }
            // Cached pages are filtered again because the chat gate may have changed since they
            // were stored.
            kept?.data?.pages?.forEachIndexed { i, bought ->
                absorb(
                    bought.copy(items = bought.items.filter { KidsLock.allows(allowed, it.chatId) }),
                    keepTo = query,
                    // The first cached page replaces the screen.
                    freshFirst = i == 0,
                )
            }
            kept?.let { _state.update { st -> st.copy(searching = false, settling = false, endReached = it.data.cursor.done) } }
            // A stale entry is drawn first and then fetched again with fresh = false, so the new
            // first page merges onto the cached pages instead of replacing them.
            if (kept != null && !kept.stale) return@launch // still fresh: nothing to fetch again

            if (settle > 0) {
                delay(settle)
                // When cached pages are already drawn, the spinner stays off while the server is
                // asked again.
                _state.update { it.copy(searching = kept == null, settling = false) }
            }
            firstAnswer(query, fresh = kept == null)
        }
    }

    private suspend fun firstAnswer(query: SearchQuery, fresh: Boolean = true, floodRetries: Int = 0) {
        val filters = _state.value.filters
        // Marked as soon as the server is asked.
        asked = query.server
        try {
            var pages = 0
            serverQuery = query.server
            var page = source.page(serverQuery, AllChatsCursor(), filters)
            pages++
            if (page.items.isEmpty()) {
                // Nothing found: try other spellings, then the fallback query.
                val variants = GlobalSearch.variants(query.server)
                val fallback = AllChatsSearch.fallbackQuery(query.server)
                for (spelling in variants + listOfNotNull(fallback)) {
                    val retried = source.page(spelling, AllChatsCursor(), filters)
                    pages++
                    if (retried.items.isNotEmpty()) {
                        serverQuery = spelling // keep paging with the spelling that found something
                        page = retried
                        break
                    }
                }
            }
            cursor = page.cursor
            keepFirst(query, filters, page)
            absorb(page, keepTo = query, freshFirst = fresh)
            _state.update { it.copy(searching = false, endReached = page.cursor.done) }

            // Keep fetching while the screen still wants more.
            while (GlobalSearch.wantsMore(_state.value.shown.size, pages, cursor.done)) {
                _state.update { it.copy(stillSearching = true) }
                val next = source.page(serverQuery, cursor, filters)
                pages++
                cursor = next.cursor
                keepNext(query, filters, next)
                absorb(next, keepTo = query)
                _state.update { it.copy(endReached = next.cursor.done) }
            }
            _state.update { it.copy(stillSearching = false) }
            // start cancels rememberJob, so a question is remembered only when its result has
            // stood for rememberMs.
            if (_state.value.groups.isNotEmpty()) {
                rememberJob = viewModelScope.launch {
                    delay(rememberMs)
                    remember(query.text)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: VideoSearchSource.Offline) {
            // With asked empty, submit no longer sees the question as settled and asks the server
            // again.
            asked = "" // a dead network answers nothing: the retry must ask for real
            _state.update { it.copy(searching = false, stillSearching = false, offline = true) }
        } catch (e: Exception) {
            val wait = Failures.floodWaitSeconds(e.message)
            // A wait outside 1..MAX_FLOOD_WAIT, or a third flood error, falls through to the error
            // below. With a wait of 3 the screen shows 3, 2, 1, one second apart.
            if (wait != null && wait in 1..MAX_FLOOD_WAIT && floodRetries < MAX_FLOOD_RETRIES) {
                // Show the countdown, then fetch again once the server lets us.
                for (s in wait downTo 1) {
                    _state.update { it.copy(searching = false, stillSearching = false, floodWait = s) }
                    delay(1000)
                }
                _state.update { it.copy(floodWait = 0, searching = true) }
                // fresh is passed on unchanged, so a retried first answer still replaces or keeps
                // the screen as the first attempt would have.
                return firstAnswer(query, fresh, floodRetries + 1)
            }
            asked = "" // no answer stands
            _state.update { it.copy(searching = false, stillSearching = false, error = Failures.humanise(e)) }
        }
    }

    private suspend fun absorb(page: AllChatsPage, keepTo: SearchQuery = _state.value.query, freshFirst: Boolean = false) {
        // When the server was asked other words than [keepTo], keep only the
        // items that match [keepTo] on the device.
        val answered = if (serverQuery != keepTo.server)
            withContext(work) { page.items.filter { GlobalSearch.matchesLocally(it, keepTo, onlineNames(it)) } }
        else page.items
        // This reads the device's matches before the retrying regroup, so every pass uses the same
        // list.
        val local = localNow
        val chats = page.chats.associateBy { it.id }
        regroup(chats) {
            // A fresh page starts again from the device's matches alone.
            val base = if (freshFirst) GlobalSearch.merge(emptyList(), local, it.query, it.sort, identity) else it.groups
            GlobalSearch.merge(base, answered, it.query, it.sort, identity)
        }
    }

    /**
     * Merge and publish. The rebuild works on the live state and is retried
     * when the state changed while it ran.
     */
    private suspend fun regroup(
        chats: Map<Long, ChatBrief> = emptyMap(),
        transform: (GlobalSearchState) -> List<ResultGroup>,
    ) {
        while (true) {
            val current = _state.value
            val groups = withContext(work) { transform(current) }
            // compareAndSet compares states by equality, so an update made while the transform ran
            // sends the loop round again on the newer state. The transform may therefore run more
            // than once and must only compute from its argument.
            if (_state.compareAndSet(
                    current,
                    current.copy(groups = groups, chats = if (chats.isEmpty()) current.chats else current.chats + chats),
                )
            ) return
        }
    }

    /** Titles the online metadata already holds for the item. */
    internal fun onlineNames(item: MediaItem): List<String> {
        val meta = OnlineMetadata.current ?: return emptyList()
        val query = VideoCorrections.queryOf(item) ?: return emptyList()
        // A failed peek or any result other than Found gives no names.
        val found = runCatching { meta.peek(query) }.getOrNull() as? MetaResult.Found ?: return emptyList()
        return listOf(found.info.title)
    }

    // ── the cache ────────────────────────────────────────────────────────────

    /**
     * What is kept for one question: the words sent to the server, the pages
     * fetched and the cursor to continue from.
     */
    private data class Answer(
        val serverQuery: String,
        val pages: List<AllChatsPage>,
        val cursor: AllChatsCursor,
    )

    private fun keyOf(query: SearchQuery, filters: SearchFilters) =
        QueryKey.Search(query.server, "${filters.serverSide.first}:${filters.serverSide.second}")

    /** The first answer starts the entry; later pages are appended to it. */
    private fun keepFirst(query: SearchQuery, filters: SearchFilters, page: AllChatsPage) {
        cache?.put(keyOf(query, filters), Answer(serverQuery, listOf(page), page.cursor))
    }

    private fun keepNext(query: SearchQuery, filters: SearchFilters, page: AllChatsPage) {
        cache?.update(keyOf(query, filters)) { it: Answer? ->
            it?.copy(pages = it.pages + page, cursor = page.cursor)
        }
    }

    companion object {
        /** Let a burst of typing finish before it becomes any network work. */
        const val SETTLE_MS = 350L
        /** How long a result must stand before it is remembered as a search. */
        const val REMEMBER_MS = 2_000L
        /** Beyond this a FloodWait is not worth waiting for here. */
        const val MAX_FLOOD_WAIT = 120
        /**
         * Together with the first attempt this allows three requests at most.
         */
        const val MAX_FLOOD_RETRIES = 2
    }
}
