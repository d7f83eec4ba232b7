/*
 * Loads a chat's audio messages page by page into a StateFlow, starting the first page as soon as
 * the object is built. At most one page job runs at a time, and each one passes the previous page
 * along so the next request follows it. Results are merged newest first, while a timeout or an
 * error sets a failure message in the state. queueFrom and playAll hand the loaded items to the
 * play queue oldest first, and playAll keeps starting and awaiting page jobs until it stops.
 */
package com.telronix.ui.browse

import com.telronix.data.ChatAudio
import com.telronix.data.Failures
import com.telronix.data.MediaItem
import com.telronix.data.PlayQueue
import com.telronix.data.Td
import com.telronix.ui.components.SlowAnswer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A growable list of audio messages from a chat, loaded page by page.
 */
class ChatAudioList(
    private val chatId: Long,
    private val scope: CoroutineScope,
) {
    data class State(
        val items: List<MediaItem> = emptyList(),
        val loading: Boolean = true,
        val done: Boolean = false,
        val failure: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var last: ChatAudio.Page? = null
    private var job: Job? = null

    init {
        loadMore()
    }

    fun loadMore() {
        // This skips when a load is still running or the last page reported done, so two loads
        // never share the same previous page.
        if (job?.isActive == true || _state.value.done) return
        _state.update { it.copy(loading = true, failure = null) }
        job = scope.launch {
            try {
                // A missing connected session and a page slower than 20 seconds both yield null,
                // which is reported as a slow answer.
                val page = withTimeoutOrNull(PAGE_TIMEOUT_MS) {
                    val session = Td.awaitConnectedSessionOrNull()
                        ?: return@withTimeoutOrNull null
                    ChatAudio.page(session.client, chatId, last)
                }
                if (page == null) {
                    _state.update { it.copy(loading = false, failure = SlowAnswer.MESSAGE) }
                    return@launch
                }
                // This is stored so the next loadMore continues after this page.
                last = page
                _state.update {
                    // A fresh State clears any failure; merging drops duplicate message ids and
                    // orders newest first, e.g. ids 5,3 plus a page of 3,1 become 5,3,1.
                    State(
                        items = (it.items + page.items)
                            .distinctBy { m -> m.messageId }
                            .sortedByDescending { m -> m.messageId },
                        loading = false,
                        done = page.done,
                    )
                }
            } catch (e: CancellationException) {
                // This is rethrown so that cancelling the scope ends the job instead of showing a
                // failure.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, failure = Failures.humanise(e)) }
            }
        }
    }

    /** Puts the loaded items into the play queue, oldest first, and returns [item]. */
    fun queueFrom(item: MediaItem): MediaItem {
        // The whole loaded list is queued, not just the part after item.
        PlayQueue.set(state.value.items.sortedBy { it.messageId })
        return item
    }

    /**
     * Loads pages until the chat is exhausted, a page fails or [ALL_MAX] items are loaded,
     * queues them oldest first and returns the first one.
     */
    suspend fun playAll(): MediaItem? {
        // This waits for any load in flight so the loop tests settled state.
        job?.join()
        // The cap is checked before each page, so the count can exceed ALL_MAX by up to one page.
        while (!state.value.done && state.value.failure == null && state.value.items.size < ALL_MAX) {
            loadMore()
            job?.join()
        }
        val ordered = state.value.items.sortedBy { it.messageId }
        PlayQueue.set(ordered)
        return ordered.firstOrNull()
    }

    private companion object {
        const val PAGE_TIMEOUT_MS = 20_000L
        const val ALL_MAX = 500
    }
}
