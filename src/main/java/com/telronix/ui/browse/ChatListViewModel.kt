/*
 * Holds the signed-in user's chat list and works out the filtered, sorted view of it that the
 * chats page shows. Once auth reaches Ready, `load` runs under a mutex. It reads the main and
 * archive ids up to the current limits and fetches summaries only for ids it has not seen. It then
 * rebuilds `all`, sets the paging flags, re-reads the open folder's ids and starts the change
 * watcher once per session. `publish` derives `shown` from `all`, the kids lock, the folder or tab
 * filter and the sort. `load`, the setters and `edit` each end by calling it.
 */
package com.telronix.ui.browse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telronix.data.AuthState
import com.telronix.data.ChatGate
import com.telronix.data.ChatKind
import com.telronix.data.ChatRepository
import com.telronix.data.ChatSummary
import com.telronix.data.Failures
import com.telronix.data.KidsLock
import com.telronix.data.Td
import com.telronix.i18n.L
import com.telronix.platform.JobFailures
import com.telronix.ui.components.UiState
import dev.g000sha256.tdl.TdlClient
import dev.g000sha256.tdl.dto.UpdateChatReadInbox
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The signed-in user's chats: the whole list ([everything], main list then archive, paged in by
 * [loadMoreChats]) and the chats page's view of it, through the tab filter, folder and sort.
 */
class ChatListViewModel : ViewModel(JobFailures.viewModelScope("ChatList")) {
    /**
     * Main-list chats first, then archived ones, each with `archived` set from the archive ids of
     * the last load.
     */
    private val all = MutableStateFlow<List<ChatSummary>>(emptyList())
    /**
     * Starting with `more = true` lets the first page load, and makes `publish` show Loading
     * rather than Empty before any data arrives.
     */
    private val pagingState = MutableStateFlow(ChatPaging(more = true))
    private val refreshingState = MutableStateFlow(false)
    private val shown = MutableStateFlow<UiState<List<ChatSummary>>>(UiState.Loading())
    private val filterState = MutableStateFlow(ChatFilter.All)
    private val sortState = MutableStateFlow(ChatSort.Recent)
    /**
     * When set, the folder's chat ids decide what is listed and the tab filter is ignored.
     */
    private val folderState = MutableStateFlow<BrowseSection.Folder?>(null)
    /**
     * Chat ids per folder id, filled by `loadFolder`; reading one folder replaces only that
     * folder's entry.
     */
    private val folderChats = MutableStateFlow<Map<Int, Set<Long>>>(emptyMap())

    val everything: StateFlow<List<ChatSummary>> = all.asStateFlow()
    val paging: StateFlow<ChatPaging> = pagingState.asStateFlow()
    val refreshing: StateFlow<Boolean> = refreshingState.asStateFlow()
    val state: StateFlow<UiState<List<ChatSummary>>> = shown.asStateFlow()
    val filter: StateFlow<ChatFilter> = filterState.asStateFlow()
    val sort: StateFlow<ChatSort> = sortState.asStateFlow()
    val folder: StateFlow<BrowseSection.Folder?> = folderState.asStateFlow()

    /** How many chats of each list are asked for; grows a page at a time. */
    private var mainLimit = PAGE
    private var archiveLimit = PAGE
    /**
     * Serialises `load`, so a refresh and a next-page load never interleave their reads and writes
     * of `all` and the paging state.
     */
    private val loading = Mutex()
    /**
     * Null until the first successful load and again after sign-out, so the next load starts a
     * watcher for the new session.
     */
    private var watching: Job? = null

    init {
        viewModelScope.launch {
            // Suspends until the auth state is Ready, then does the first load.
            Td.auth.first { it == AuthState.Ready }
            refresh()
        }
        viewModelScope.launch { ChatGate.allowed.map { it.orEmpty() }.collect(FollowKidsLockCollector(this@ChatListViewModel)) }
    }

    /** Reads the list again from the top, as far as it was paged. */
    fun refresh() {
        viewModelScope.launch {
            refreshingState.value = true
            try {
                load()
            } finally {
                refreshingState.value = false
            }
        }
    }

    /** The next page of chats. */
    fun loadMoreChats() {
        // Skips while a load runs, and when nothing more is expected unless the last load was
        // partial, in which case it retries.
        if (pagingState.value.loading || !pagingState.value.more && !pagingState.value.partial) return
        viewModelScope.launch {
            // A partial load is retried at the same limits; otherwise both limits grow a page,
            // e.g. 50 and 50 become 100 and 100.
            if (!pagingState.value.partial) {
                mainLimit += PAGE
                archiveLimit += PAGE
            }
            load()
        }
    }

    private suspend fun load() = loading.withLock {
        // Clears the old failure and marks loading, so the list foot shows progress and
        // `loadMoreChats` holds off.
        pagingState.update { it.copy(loading = true, failure = null) }
        try {
            // A null session becomes an exception that the catch below turns into a paging
            // failure.
            val session = Td.awaitConnectedSessionOrNull() ?: throw IllegalStateException(L.errorOffline)
            val repository = ChatRepository(session.client)
            val main = repository.mainIds(mainLimit)
            val archive = repository.archiveIds(archiveLimit)
            // Chats already listed keep their current summaries, including counts changed by
            // `edit`; only new ids are fetched.
            val known = all.value.associateBy { it.id }
            val fresh = (main + archive).filter { it !in known }
            // Null results are dropped, so an id whose fetch fails is simply left out of the list.
            val fetched = FetchNewChatsFetched(fresh, repository)().filterNotNull().associateBy { it.id }
            val archived = archive.toSet()
            // `distinct` keeps a chat's first place, so a chat in both lists sits in the main part
            // but is flagged archived.
            val list = (main + archive).distinct().mapNotNull { id -> (known[id] ?: fetched[id])?.copy(archived = id in archived) }
            all.value = list
            // `more` holds if either list filled its limit: with limits of 50, 50 main ids give
            // true, while 37 main and 12 archived give false. `partial` holds if some ids had no
            // summary: 100 ids and 97 chats give true.
            pagingState.value = ChatPaging(
                more = main.size >= mainLimit || archive.size >= archiveLimit,
                partial = list.size < (main + archive).distinct().size,
            )
            folderState.value?.let { loadFolder(repository, it.id) }
            // Starts at most one watcher; `watch` clears the field when it ends.
            if (watching == null) watching = viewModelScope.launch { watch(session.client) }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so a cancelled load ends instead of being recorded as a
            // failure.
            throw cancellation
        } catch (failure: Throwable) {
            // Keeps the old `more` and sets `partial` whenever chats are already listed, so
            // `loadMoreChats` can retry after an error.
            pagingState.value = ChatPaging(more = pagingState.value.more, failure = Failures.humanise(failure), partial = all.value.isNotEmpty())
        }
        publish()
    }

    private suspend fun loadFolder(repository: ChatRepository, id: Int) {
        // At most 500 ids are read for a folder.
        val ids = repository.folderIds(id, FOLDER_LIMIT).toSet()
        folderChats.update { it + (id to ids) }
    }

    /** Follows the service's changes to the listed chats until the user signs out. */
    private suspend fun watch(client: TdlClient) = coroutineScope {
        val changes = launch { watchChatChangesBlock(client)(this) }
        // Waits for the first auth state that `watchChatChangesAuthFilter` accepts, then stops the
        // change watcher.
        Td.auth.first(watchChatChangesAuthFilter)
        changes.cancel()
        watching = null
    }

    fun setFilter(filter: ChatFilter) {
        filterState.value = filter
        // Picking a tab filter leaves any folder, because a folder overrides the filter in
        // `publish`.
        folderState.value = null
        publish()
    }

    fun setSort(sort: ChatSort) {
        sortState.value = sort
        publish()
    }

    fun setFolder(folder: BrowseSection.Folder) {
        // Publishes at once with whatever ids are cached for the folder, possibly none, then again
        // when its ids have been read.
        folderState.value = folder
        viewModelScope.launch {
            try {
                val session = Td.awaitConnectedSessionOrNull() ?: throw IllegalStateException(L.errorOffline)
                loadFolder(ChatRepository(session.client), folder.id)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Throwable) {
                // The failure goes into paging, so `publish` shows it when the folder lists
                // nothing.
                pagingState.update { it.copy(failure = Failures.humanise(failure)) }
            }
            publish()
        }
        publish()
    }

    /** Changes one listed chat. */
    fun edit(chatId: Long, change: (ChatSummary) -> ChatSummary) {
        // Only the chat with this id changes; an unknown id leaves the list as it is.
        all.update { list -> list.map { if (it.id == chatId) change(it) else it } }
        publish()
    }

    /** Works out what the chats page shows. */
    fun publish() {
        val failure = pagingState.value.failure
        val folder = folderState.value
        // Applies the kids lock first, then the folder or tab filter; a folder with no ids read
        // yet lists nothing.
        val list = KidsLock.chats(all.value, ChatGate.allowed.value).filter { chat ->
            if (folder != null) chat.id in folderChats.value[folder.id].orEmpty()
            else when (filterState.value) {
                // Only All hides archived chats; Unread and the kind filters include them.
                ChatFilter.All -> !chat.archived
                ChatFilter.Unread -> chat.unreadCount > 0
                ChatFilter.Channels -> chat.kind == ChatKind.Channel
                ChatFilter.Groups -> chat.kind == ChatKind.Group
                ChatFilter.People -> chat.kind == ChatKind.Person
                ChatFilter.Archived -> chat.archived
            }
        }.let { if (sortState.value == ChatSort.Name) it.sortedBy { chat -> chat.title.lowercase() } else it }
        // Listed chats win over a failure. Loading shows only while nothing is held and a load,
        // refresh or further page is pending. Otherwise the state is Empty, with the filter's icon
        // and no icon for a folder.
        shown.value = when {
            list.isNotEmpty() -> UiState.Content(list)
            failure != null -> UiState.Error(failure)
            all.value.isEmpty() && (pagingState.value.loading || refreshingState.value || pagingState.value.more) -> UiState.Loading()
            else -> UiState.Empty(L.chatsNone, icon = if (folder != null) null else filterState.value.emptyIcon)
        }
    }

    companion object {
        /**
         * Chats added to each list's limit per page.
         */
        const val PAGE = 50
        const val FOLDER_LIMIT = 500
    }
}

/** Titles as they change. */
internal suspend fun chatTitleChanges(client: TdlClient, vm: ChatListViewModel) = WatchChatTitles(client, vm)()

/** Photos as they change. */
internal suspend fun chatPhotoChanges(client: TdlClient, vm: ChatListViewModel) =
    client.chatPhotoUpdates.collect(ChatPhotoCollector(vm))

/** Chats that join or move in a list: the list is read again. */
internal suspend fun chatListChanges(client: TdlClient, vm: ChatListViewModel) =
    merge(client.newChatUpdates, client.chatAddedToListUpdates, client.chatRemovedFromListUpdates).collect { vm.refresh() }

internal class ChatReadInboxCollector(private val vm: ChatListViewModel) : FlowCollector<UpdateChatReadInbox> {
    /**
     * Copies the update's unread count into the listed chat; `edit` then republishes.
     */
    override suspend fun emit(value: UpdateChatReadInbox) = vm.edit(value.chatId) { it.copy(unreadCount = value.unreadCount) }
}
