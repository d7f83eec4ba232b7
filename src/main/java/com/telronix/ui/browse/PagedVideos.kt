package com.telronix.ui.browse

import com.telronix.data.ChatGate
import com.telronix.data.ChatVideoNotes
import com.telronix.data.Failures
import com.telronix.data.KidsLock
import com.telronix.data.LinkRefusal
import com.telronix.data.MediaItem
import com.telronix.data.PageQueries
import com.telronix.data.PostComments
import com.telronix.data.QueryKey
import com.telronix.data.Td
import com.telronix.data.VideoPage
import com.telronix.i18n.L
import com.telronix.ui.components.SlowAnswer

import dev.g000sha256.tdl.TdlClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * One paged video screen's state: the batches fetched so far, and the paging loop.
 *
 * Round videos and a post's comments page the same way: fetch a batch from the cursor, until the
 * page reports it is done. The difference between the callers is carried by the [fetch] lambda.
 */
internal class PagedVideos(
    private val scope: CoroutineScope,
    private val key: QueryKey<Any>? = null,
    private val fetch: suspend (TdlClient, next: Long) -> VideoPage?,
) {
    data class State(
        val items: List<MediaItem> = emptyList(),
        val loading: Boolean = true,
        val done: Boolean = false,
        val failure: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * What is cached per key: the items shown, the cursor and whether the end was reached. Without
     * [done] a second visit could not tell that the list was already complete.
     */
    private data class Kept(val items: List<MediaItem>, val next: Long, val done: Boolean)

    /** The cursor handed to [fetch] for the next page. */
    private var next = 0L

    private var job: Job? = null

    init {
        val kept = key?.let { PageQueries.cache.peek(it, 600_000L) }
        if (kept != null) {
            /** Cached items are filtered again by the kids lock before they are shown. */
            val allowed = ChatGate.allowed.value

            // The cast assumes that only this class stores entries under these keys.
            val data = kept.data as Kept
            next = data.next
            _state.value = State(
                items = data.items.filter { KidsLock.allows(allowed, it.chatId) },
                loading = false,
                done = data.done,
            )

            // A stale entry is shown at once, then reloaded from the first page. Its job also
            // makes loadMore wait until that refresh ends.
            if (kept.stale) {
                next = 0L
                job = launchPage(replace = true)
            }
        } else {
            loadMore()
        }
    }

    fun loadMore() {
        // Only one page is fetched at a time, and nothing more once the end was reached.
        if (job?.isActive == true || _state.value.done) return
        _state.update { it.copy(loading = true, failure = null) }
        job = launchPage(replace = false)
    }

    /**
     * A timeout and a failure are not handled alike.
     *
     * [LinkRefusal] means the thing itself is gone or refused: the cache entry is dropped and the list
     * emptied. Any other failure, or no answer in time, keeps what is already on the screen and only
     * reports it, and only when this is not a background refresh.
     */
    private fun launchPage(replace: Boolean): Job = scope.launch {
        try {
            /** Null when there is no connected session or no answer within [PAGE_TIMEOUT_MS]. */
            val page = withTimeoutOrNull(PAGE_TIMEOUT_MS) {
                // With no connected session the result is null, which is reported like a timeout.
                val td = Td.awaitConnectedSessionOrNull()?.client ?: return@withTimeoutOrNull null
                fetch(td, next)
            } ?: run {
                // Only a load the user asked for reports a slow answer. A background refresh keeps
                // the cached list as it is.
                if (!replace) {
                    _state.update { it.copy(loading = false, failure = SlowAnswer.MESSAGE) }
                }
                return@launch
            }

            // The cursor is advanced before the cache write below, which stores it.
            next = page.next

            _state.update { s ->
                val items = ((if (replace) emptyList() else s.items) + page.items)
                    /** Deduplicated by id, newest message first. */
                    .distinctBy { it.id }
                    .sortedByDescending { m -> m.messageId }
                // A new State clears any earlier failure. For example, held ids 5 and 4 plus a
                // page holding 4 and 3 give 5, 4 and 3.
                State(items = items, loading = false, done = page.done)
            }

            /** Keep the page for the next visit. */
            key?.let { k -> PageQueries.cache.put(k, Kept(_state.value.items, next, _state.value.done)) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown first, so that the catch-all below cannot swallow it and
            // leave a cancelled job reporting a failure.
            throw e
        } catch (e: LinkRefusal) {
            /**
             * A refusal is never kept: the cache entry is dropped and the list emptied, so the refused
             * items are not drawn again next to the message.
             */
            key?.let { k -> PageQueries.cache.remove { it == k } }
            _state.update {
                // Setting done to true stops loadMore, so a refused list is never paged again.
                it.copy(items = emptyList(), loading = false, done = true, failure = e.message)
            }
        } catch (e: Exception) {
            // A failed background refresh stays silent, so the cached items remain on screen as
            // they were.
            if (replace) return@launch

            _state.update { it.copy(loading = false, failure = Failures.humanise(e)) }
        }
    }

    companion object {
        /** How long one page may take before the screen reports a slow answer. */
        private const val PAGE_TIMEOUT_MS = 25_000L

        /** Round videos of a chat. */
        fun roundVideos(scope: CoroutineScope, chatId: Long) =
            PagedVideos(scope, key = QueryKey.Paged("rounds", chatId)) { td, next ->
                ChatVideoNotes.page(td, chatId, next)
            }

        /**
         * A post's comments.
         *
         * Held until the chat gate is ready ([ChatGate.awaitReady]) and checked against the chat the
         * thread really lives in.
         */
        fun comments(scope: CoroutineScope, chatId: Long, messageId: Long) =
            PagedVideos(scope, key = QueryKey.Paged("comments", chatId, messageId)) { td, next ->
                val thread = PostComments.thread(td, chatId, messageId)
                    /** A post with no thread has no comments. */
                    ?: throw LinkRefusal(L.detailCommentsNone)

                /** The kids lock is checked for both the post's chat and the thread's chat. */
                val allowed = ChatGate.awaitReady()
                // Either chat being locked refuses the whole thread.
                if (!PostComments.allowed(allowed, chatId, thread.chatId))
                    throw LinkRefusal(L.linkKidsLock)

                PostComments.page(td, chatId, messageId, thread.chatId, next)
            }
    }
}
