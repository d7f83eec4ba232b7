/*
 * Tests HomeViewModel and HomeFetches against a HomeSource written inside the test. The source
 * serves each chat's items from a concurrent map the tests edit, and reports a read as reaching
 * the chat's end only when the chat has fewer than two items. changedChats is a replayed shared
 * flow: emitting a chat id makes the model read that chat again. The HomeFetches tests cover the
 * stalled flag and how busy behaves across clear().
 */
package com.telronix

import com.telronix.data.ChatSummary
import com.telronix.data.FeedLane
import com.telronix.data.MediaItem
import com.telronix.ui.browse.HomeFetches
import com.telronix.ui.browse.HomeSource
import com.telronix.ui.browse.HomeViewModel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home's view model over a source of its own: reads, live changes and the stall watch of its fetches. */
class HomeModelTest {
    private val videos = ConcurrentHashMap<Long, List<MediaItem>>()
    // Replayed, so a change sent before the model collects still reaches it.
    private val changes = MutableSharedFlow<Set<Long>>(replay = 1)

    private val source = object : HomeSource {
        override suspend fun chatMedia(chatId: Long) = videos[chatId].orEmpty()
        override suspend fun chatMediaRead(chatId: Long): Pair<List<MediaItem>, FeedLane?> =
            videos[chatId].orEmpty().let { it to FeedLane(chatId, seenEnd = it.size < 2) }
        override suspend fun recentMedia() = emptyList<MediaItem>()
        override suspend fun mediaItem(chatId: Long, messageId: Long): MediaItem? = null
        override fun changedChats() = changes
    }

    /**
     * Item n of a chat gets the id "chat:n", message id n, title "vn" and date n.
     */
    private fun item(chat: Long, n: Int) = MediaItem("$chat:$n", chat, n.toLong(), "v$n", date = n)

    @Test
    fun shownChatsAreReadAndReadAgainWhenTheyChange(): Unit = runBlocking {
        TdKit.home
        videos[1] = listOf(item(1, 1))
        videos[2] = listOf(item(2, 1), item(2, 2))
        val model = HomeViewModel(source)
        model.fill(listOf(ChatSummary(1, "one"), ChatSummary(2, "two")), ready = true)
        // loaded maps chat id to items; both chats must arrive before the partial set is checked.
        withTimeout(10_000) { model.loaded.first { it.size == 2 } }
        // Chat 2's read didn't reach its end.
        assertEquals(setOf(2L), model.partial.value)
        videos[1] = listOf(item(1, 2), item(1, 1))
        changes.emit(setOf(1L))
        // Chat 1 now has two items; emitting its id must make loaded show both.
        withTimeout(10_000) { model.loaded.first { it[1L]?.size == 2 } }
    }

    @Test
    fun fetchesThatHangAreReportedStalled(): Unit = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        // Fetch "a" ends at once with Done; "b" never ends, so stalled must turn true once stallMs
        // of 300 has passed. clear() must reset stalled, and the scope is cancelled to end "b".
        val fetches = HomeFetches(scope, 2, System::currentTimeMillis, stallMs = 300)
        fetches.ask("a") { HomeFetches.Outcome.Done }
        fetches.ask("b") { awaitCancellation() }
        withTimeout(5_000) { fetches.stalled.first { it } }
        assertTrue(fetches.settled("a"))
        fetches.clear()
        assertEquals(false, fetches.stalled.value)
        scope.cancel()
    }

    @Test
    fun aFetchAskedAfterAClearKeepsHomeBusy(): Unit = runBlocking {
        // Uses runBlocking's own scope, so fetches are children of the test's coroutine.
        val fetches = HomeFetches(this, 2, System::currentTimeMillis)
        fetches.ask("a") { awaitCancellation() }
        delay(100)
        fetches.clear()
        fetches.ask("b") { awaitCancellation() }
        // The fetch cleared away ends after "b" started; "b" still runs.
        delay(100)
        assertTrue(fetches.busy.value)
        // runBlocking waits for its children, so the test ends only if this clear cancels "b",
        // which is still waiting.
        fetches.clear()
    }
}
