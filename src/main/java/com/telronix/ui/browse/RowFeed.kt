package com.telronix.ui.browse

import com.telronix.data.Failures
import com.telronix.data.FeedLane
import com.telronix.data.FeedMerge
import com.telronix.data.HomeRow
import com.telronix.data.HomeRows
import com.telronix.data.MediaCursors
import com.telronix.data.MediaItem
import com.telronix.data.MediaPage
import com.telronix.data.ShelfEntry
import com.telronix.ui.components.SlowAnswer

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The page-to-page memory of one See-all grid.
 *
 * Walks the row's lanes page by page, keeps the items they yield, and
 * publishes the row's shape of them as [state].
 */
internal class RowFeed(
    private val scope: CoroutineScope,
    private var lanes: List<FeedLane>,
    seed: List<MediaItem>,
    private var row: HomeRow,
    private val read: suspend (Long, MediaCursors) -> MediaPage,
    private val keep: suspend (List<MediaItem>) -> List<MediaItem>,
    private val work: CoroutineContext,
) {
    /**
     * What the grid draws.
     *
     * [done] is the horizon, taken from the lanes rather than the
     * entries. [resting] is set when a walk spent its budget without
     * the entries growing.
     */
    data class State(
        val entries: List<ShelfEntry> = emptyList(),
        val loading: Boolean = false,
        val failure: String? = null,
        val done: Boolean = false,
        val resting: Boolean = false,
    ) {
        /**
         * Whether the screen wants a walk started, given whether the grid
         * is still moving beneath the finger. A resting feed only walks
         * again while scrolling.
         */
        fun wants(scrolling: Boolean): Boolean = !loading && !done && failure == null && (!resting || scrolling)
    }

    private val items = ArrayList(seed)

    private val _state = MutableStateFlow(
        State(
            entries = HomeRows.seeAll(row, emptyList()).orEmpty(),
            // A row without a horizon has nowhere to walk.
            done = FeedMerge.horizon(lanes) == null,
        ),
    )
    val state: StateFlow<State> = _state.asStateFlow()

    private var job: Job? = null

    /**
     * Held across the lane decision, the commit of a page's items and
     * the publish that shapes them, so that two walks never interleave.
     */
    private val publishing = Mutex()

    init {
        // The seeded items are shaped and published as the grid's first picture.
        scope.launch { publish() }
    }

    /**
     * Walks on until something lands, the lanes exhaust, a page fails
     * or stalls, or the budget of [STEPS] pages is spent.
     */
    fun loadMore() {
        if (job?.isActive == true || _state.value.done) return
        _state.update { it.copy(loading = true, failure = null, resting = false) }
        job = scope.launch {
            try {
                val seen = _state.value.entries.size
                var steps = 0
                while (steps < STEPS) {
                    val lane = nextLane() ?: break
                    // withTimeoutOrNull returns null instead of throwing, and read never yields
                    // null, so a stall surfaces as an IOException and lands in the failure branch
                    // rather than the cancellation one.
                    val page = withTimeoutOrNull(PAGE_TIMEOUT_MS) {
                        read(lane.chatId, lane.cursors)
                    } ?: throw IOException(SlowAnswer.MESSAGE)
                    // Runs outside the lock so a slow keep does not hold up publishing.
                    val notes = keep(page.items)
                    // Lanes and items move together under the lock, so a publish never sees a lane
                    // advanced past items it lacks.
                    publishing.withLock {
                        lanes = FeedMerge.advance(lanes, lane.chatId, page)
                        items += notes
                    }
                    steps++
                    publish()
                    // Stops as soon as the grid shows more entries than when this walk began, so
                    // one request adds at most one landing.
                    if (_state.value.entries.size > seen) break
                }
                // Resting is set when the walk ended, through budget or exhausted lanes, without
                // growth. For example, six pages whose items all settle away leave the grid
                // resting.
                val grew = _state.value.entries.size > seen
                _state.update { it.copy(loading = false, resting = !grew) }
            } catch (cancelled: CancellationException) {
                // Loading is cleared before rethrowing so a later walk is not refused by wants.
                _state.update { it.copy(loading = false) }
                throw cancelled
            } catch (failure: Exception) {
                _state.update { it.copy(loading = false, failure = Failures.humanise(failure)) }
            }
        }
    }

    /**
     * Reapplies the row's shaping to what is already in hand.
     */
    fun reshape(next: HomeRow) {
        if (next == row) return
        row = next
        scope.launch { publish() }
    }

    /**
     * Only the walk is cancelled. Publishes launched from init or reshape run on in scope.
     */
    internal fun close() {
        job?.cancel()
    }

    /**
     * Shapes the settled items on the work context and publishes them
     * beside the horizon read from the lanes, all under [publishing].
     */
    private suspend fun publish() = publishing.withLock {
        val settled = FeedMerge.settled(items, lanes)
        // The row is read under the lock, so a reshape during shaping applies on its own publish.
        val shape = row
        val shaped = withContext(work) { HomeRows.seeAll(shape, settled).orEmpty() }
        val done = FeedMerge.horizon(lanes) == null
        _state.update { it.copy(entries = shaped, done = done) }
    }

    private suspend fun nextLane(): FeedLane? = publishing.withLock { FeedMerge.next(lanes) }

    companion object {
        /** Pages walked per request at most. */
        const val STEPS = 6

        /** How long one page read may take before the walk fails. */
        const val PAGE_TIMEOUT_MS = 25_000L
    }
}
