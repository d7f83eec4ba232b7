package com.telronix.ui.browse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telronix.data.AddedChat
import com.telronix.data.AddedMode
import com.telronix.data.ChatCount
import com.telronix.data.ChatCountCalls
import com.telronix.data.ChatPicking
import com.telronix.data.ChatSuggestions
import com.telronix.data.ChatSummary
import com.telronix.data.ChatVideoCount
import com.telronix.data.Failures
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.platform.JobFailures
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds the Add chats sheet's picks, counts and recommendations.
 */
class AddChatsViewModel(
    private val settings: SettingsStore? = null,
    private val counts: ChatCountCalls? = null,
    private val write: (suspend (List<AddedChat>) -> Unit)? = settings?.let { it::setAddedChats },
    private val countsRest: Boolean = true,
) : ViewModel(JobFailures.viewModelScope("AddChats")) {

    data class State(
        val query: String = "",
        val scope: ChatPicking.Scope = ChatPicking.Scope.All,
        val ticked: Set<Long> = emptySet(),
        val counted: Map<Long, ChatCount> = emptyMap(),
        val recommended: List<Long> = emptyList(),
        val belowBar: Boolean = false,
        /** A recommendation is being worked out. */
        val recommending: Boolean = false,
        /** The picks are being written. */
        val saving: Boolean = false,
        /** The write landed. */
        val saved: Boolean = false,
        /** The write failed; a readable message for it. */
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** What's saved at open, so [changed] can tell whether Done needs a write at all. */
    private var opened: Set<Long>? = null

    /** The saved entries at open; their titles are the fallback for picks missing from the live list. */
    private var addedNames: List<AddedChat> = emptyList()

    private var headStart: Job? = null
    private var background: Job? = null

    /** While true, the background count pauses (see [hold]). */
    @Volatile
    private var held: Boolean = false
    private val counting = HashMap<Long, Job>()

    /** Counts that have come back but not yet been published; [flush] lands them as one update. */
    private val pending = HashMap<Long, ChatCount>()

    /**
     * Reads the saved selection. A picked selection becomes the ticked set; otherwise nothing is
     * ticked.
     */
    fun open() {
        // Without a store, opened stays null and changed is always false.
        val store = settings ?: return
        viewModelScope.launch {
            val saved = store.addedChats.first()
            addedNames = saved.chats
            // Only a picked selection is ticked; any other mode opens with nothing ticked, so
            // every tick counts as a change.
            if (saved.mode == AddedMode.Picked) {
                val ids = saved.chats.mapTo(mutableSetOf()) { it.id }
                opened = ids
                _state.update { it.copy(ticked = ids) }
            } else opened = emptySet()
        }
    }

    /**
     * Counts the head of the list and recommends from what has landed by [RECOMMEND_BY_MS],
     * retrying once all of those counts are in if nothing could be recommended yet.
     */
    fun start(chats: List<ChatSummary>) {
        // Runs once until stop() clears headStart.
        if (headStart != null || chats.isEmpty()) return
        if (counts == null) return

        // The busy flag is only raised when there is no recommendation to show yet.
        if (_state.value.recommended.isEmpty()) _state.update { it.copy(recommending = true) }
        headStart = viewModelScope.launch {
            // count() adds no job for an id that is already counted or pending, so mapNotNull
            // keeps only the counts actually in flight; those are the only ones to wait on.
            val jobs = ChatPicking.headStart(chats).mapNotNull { id ->
                count(id)
                counting[id]
            }
            // Recommends after at most RECOMMEND_BY_MS (3,000 ms) even if some head counts are
            // still out.
            withTimeoutOrNull(RECOMMEND_BY_MS) { jobs.joinAll() }
            recommend(chats)
            _state.update { it.copy(recommending = false) }
            // Nothing recommended by the deadline: wait for the head-start counts and try again.
            if (_state.value.recommended.isEmpty()) {
                // Waits without a deadline this time; recommend() returns at once if something was
                // recommended meanwhile.
                jobs.joinAll()
                recommend(chats)
            }
        }
    }

    /**
     * Counts the rest of the list in the background, [atOnce] at a time, publishing the answers
     * every [batchMs]. Pauses while [held].
     */
    fun countRest(chats: List<ChatSummary>, atOnce: Int = BACKGROUND_AT_ONCE, batchMs: Long = BATCH_MS) {
        if (counts == null || !countsRest || background != null || chats.isEmpty()) return
        background = viewModelScope.launch {
            // Let the head-start finish first.
            headStart?.join()

            // A shared work queue the workers take from.
            val queue = Channel<Long>(Channel.UNLIMITED)
            // trySend always succeeds on an unlimited channel; closing it lets each worker's loop
            // end once the queue is empty.
            chats.forEach { queue.trySend(it.id) }
            queue.close()
            coroutineScope {
                val flusher = launch {
                    while (true) {
                        delay(batchMs)
                        // While held, answers stay in pending, so holding also pauses publishing.
                        if (!held) flush()
                    }
                }

                // At least one worker, so atOnce of 0 or less still drains the queue instead of
                // ending with nothing counted.
                val workers = List(atOnce.coerceAtLeast(1)) {
                    launch {
                        for (id in queue) {
                            while (held) delay(HOLD_POLL_MS)
                            // The head-start may have counted it while this waited in the queue.
                            if (id !in _state.value.counted && id !in pending) {
                                count(id, batched = true)
                                // Waiting here keeps each worker to one count at a time, so at
                                // most atOnce counts run together. The job is null when count()
                                // returned early.
                                counting[id]?.join()
                            }
                        }
                    }
                }
                workers.joinAll()
                // The flusher loops forever, so coroutineScope would never return unless it is
                // cancelled here.
                flusher.cancel()
            }
            // Publishes whatever landed after the flusher's last tick.
            flush()
        }
    }

    private fun flush() {
        if (pending.isEmpty()) return
        // Copies before clearing, since the update needs the answers after pending is emptied.
        val landed = pending.toMap()
        pending.clear()
        stateUpdates++
        _state.update { it.copy(counted = it.counted + landed) }
    }

    /** How many times the counted map has been republished. */
    var stateUpdates: Int = 0
        private set

    /** Pauses ([on] true) or resumes the background count. */
    fun hold(on: Boolean) {
        held = on
    }

    /** Counts [chatId] unless it already has an answer or one in flight. */
    fun count(chatId: Long, batched: Boolean = false) {
        val calls = counts ?: return
        if (chatId in _state.value.counted || chatId in counting || chatId in pending) return
        val job = viewModelScope.launch {
            val answer = try {
                ChatVideoCount.of(calls, chatId)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Throwable) {
                // Any failure is an answer too, so the chat is not counted again until countAgain.
                ChatCount.Unknown
            }
            if (batched) pending[chatId] = answer
            else {
                stateUpdates++
                _state.update { it.copy(counted = it.counted + (chatId to answer)) }
            }
        }
        // Runs on cancellation as well, so a cancelled count can be retried.
        job.invokeOnCompletion { counting.remove(chatId) }
        counting[chatId] = job
    }

    /** Forgets the answer for [chatId] and counts it again. */
    fun countAgain(chatId: Long) {
        // Must go first: count() returns early while an answer is still in counted.
        _state.update { it.copy(counted = it.counted - chatId) }
        count(chatId)
    }

    private fun recommend(chats: List<ChatSummary>) {
        if (_state.value.recommended.isNotEmpty()) return
        val answer = ChatSuggestions.recommend(ChatPicking.counted(chats, _state.value.counted))
        if (answer.ids.isNotEmpty()) _state.update {
            it.copy(recommended = answer.ids, belowBar = answer.belowBar)
        }
    }

    // A 150-character query keeps its first 100 characters.
    fun type(text: String) = _state.update { it.copy(query = text.take(MAX_QUERY)) }

    fun scope(scope: ChatPicking.Scope) = _state.update { it.copy(scope = scope) }

    fun toggle(chatId: Long) =
        _state.update { it.copy(ticked = ChatPicking.toggle(it.ticked, chatId)) }

    /** Toggles the favourite mark of [chatId] in the store. */
    fun toggleStar(chatId: Long) {
        val store = settings ?: return
        viewModelScope.launch {
            store.toggleFavorite(chatId)
        }
    }

    /** Ticks every chat in [visible]. */
    fun selectAll(visible: Set<Long>) =
        _state.update { it.copy(ticked = ChatPicking.selectAll(it.ticked, visible)) }

    /** Unticks every chat in [visible] and leaves the other ticks alone. */
    fun clear(visible: Set<Long>) =
        _state.update { it.copy(ticked = ChatPicking.clear(it.ticked, visible)) }

    /** How many chats of [visible] aren't ticked yet. */
    fun adding(visible: Set<Long>): Int = visible.count { it !in _state.value.ticked }

    /** Whether the ticks differ from what was saved at open. */
    val changed: Boolean get() = opened != null && opened != _state.value.ticked

    /**
     * Saves the picks, then marks the state saved, or records the error.
     *
     * [chats] is the live list, used for the titles of the picks; a pick missing from it keeps
     * the title it was saved with.
     */
    fun done(chats: List<ChatSummary>) {
        val save = write ?: return
        // One write per sheet: a second Done is ignored while saving or after a save landed.
        if (_state.value.saving || _state.value.saved) return
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            // The ticks at launch are what get saved, and later what opened is set to.
            val ticked = _state.value.ticked
            // Title order: live chats, then the saved selection, then empty.
            val byId = chats.associateBy { it.id }
            val known = addedNames.associate { it.id to it.title }
            val chosen = ticked.map { id ->
                AddedChat(id, byId[id]?.title ?: known[id].orEmpty())
            }
            try {
                save(chosen)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Throwable) {
                _state.update { it.copy(saving = false, error = Failures.humanise(failure)) }
                return@launch
            }
            // Matching opened to what was written makes changed false again.
            opened = ticked
            _state.update { it.copy(saving = false, saved = true) }
        }
    }

    /**
     * Cancels the head-start, the background count and the counts in flight. Counts and
     * recommendations already made stay.
     */
    fun stop() {
        headStart?.cancel()
        headStart = null
        background?.cancel()
        background = null
        // Answers already back are published before their jobs are dropped.
        flush() // publish the counts that already came back
        _state.update { it.copy(recommending = false) }
        // Copies the jobs first, because cancelling one can run its completion handler, which
        // removes it from counting while the loop would still be walking the map.
        counting.values.toList().forEach { it.cancel() }
        counting.clear()
    }

    override fun onCleared() {
        stop()
        super.onCleared()
    }

    companion object {
        const val BACKGROUND_AT_ONCE = 3

        // Background workers on TV.
        const val BACKGROUND_ON_TV = 1
        private const val BATCH_MS = 500L

        // Flush interval on TV.
        const val BATCH_ON_TV_MS = 5_000L

        // Poll interval while held.
        private const val HOLD_POLL_MS = 150L

        private const val RECOMMEND_BY_MS = 3 * 1_000L

        private const val MAX_QUERY = 100

        /** Count calls on the connected session, or null when there is none. */
        suspend fun calls(): ChatCountCalls? = Td.awaitConnectedSessionOrNull()
            ?.let { ChatVideoCount.calls(it.client) }
    }
}
