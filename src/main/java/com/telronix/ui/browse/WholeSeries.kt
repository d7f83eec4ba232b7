package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import com.telronix.data.ChatRepository
import com.telronix.data.MediaCursors
import com.telronix.data.MediaItem
import com.telronix.data.MediaPage
import com.telronix.data.Series
import com.telronix.data.SeriesFill
import com.telronix.data.SizeFilter
import com.telronix.data.Td
import com.telronix.platform.LruMap
import java.util.concurrent.CancellationException

/**
 * The whole series behind the hero's facts.
 *
 * A series card only holds the episodes of the page it was built from. Opening a
 * series reads its whole listing in at most 8 calls, merges what arrives into the
 * series through [SeriesFill], and remembers the result so later opens start from it.
 */
object WholeSeries {

    /** Remembered fills, LRU-evicted. */
    private val kept = LruMap<String, Series>(KEPT)

    private const val KEPT = 48

    /**
     * The chat id is part of the key, so equal series keys from different chats are remembered
     * separately.
     */
    private fun keyOf(series: Series): String = "${series.cover.chatId}|${series.key}"

    /** The best fill previously read for [series], if it still covers what the card offers. */
    fun peek(series: Series): Series? =
        kept[keyOf(series)]?.takeIf { it.episodeCount >= series.episodeCount && it.key == series.key }

    /**
     * Every page of [series]' fill, within 8 calls. Only items whose size passes
     * [SizeFilter] are kept. Stops when the listing ends or every cursor is
     * exhausted; the found items are merged into the remembered fill (or [series]
     * when there is none), and the result is remembered for [peek].
     */
    suspend fun read(
        series: Series,
        fetch: suspend (Long, String, MediaCursors, Int) -> MediaPage? = ::telegram,
    ): Series {
        // A series with no query is returned as it is, and nothing is remembered for it.
        val query = SeriesFill.queryOf(series) ?: return series
        val chatId = series.cover.chatId
        val topicId = series.cover.topicId
        val items = ArrayList<MediaItem>()
        var cursors = MediaCursors()
        // With the default fetch, 8 calls of 40 items each look at no more than 320 items.
        for (calls in 0 until 8) {
            // A null page stops the reading, and the items already gathered are still merged.
            val page = fetch(chatId, query, cursors, topicId) ?: break
            // 400 MiB to 8 GiB.
            items += page.items.filter {
                SizeFilter.matches(it.sizeBytes, 419_430_400L, 8_589_934_592L)
            }
            // This check runs before the cursors advance, so a finished listing is never asked for
            // again.
            if (page.endReached || page.cursors.allDone) break
            cursors = page.cursors
        }
        // Another read of the same series may have finished while these arrived: fold
        // the arrivals into the remembered fill, not over it.
        val richer = peek(series) ?: series
        // The result is stored under the incoming series' key, which is also the key that peek
        // reads.
        return SeriesFill.merge(richer, items).also { kept[keyOf(series)] = it }
    }

    /** One page of the chat's search for [query]. Null when no session connects. */
    private suspend fun telegram(
        chatId: Long,
        query: String,
        cursors: MediaCursors,
        topicId: Int,
    ): MediaPage? {
        // With no connected session, no request is made, and the caller's loop ends.
        val session = Td.awaitConnectedSessionOrNull() ?: return null
        return ChatRepository(session.client).mediaPage(chatId, cursors, query, 40, topicId)
    }
}

/**
 * [series] grown to whatever its whole listing shows. Starts from the remembered
 * fill when there is one, then reads the listing through [WholeSeries.read] and
 * updates when the result differs. A failed read keeps the current value.
 */
@Composable
fun rememberWholeSeries(series: Series): Series {
    // Reopening a series shows the remembered fill at once, before any read completes.
    val seed = WholeSeries.peek(series) ?: series
    // A new series restarts the producer and cancels the read for the old one.
    return produceState(initialValue = seed, key1 = series) {
        // The state outlives a key change, so the new series' seed is shown at once.
        value = seed
        val whole = runCatching { WholeSeries.read(series) }.getOrElse {
            // Cancellation has to propagate, or runCatching would swallow the abandoned read.
            if (it is CancellationException) throw it
            null
        } ?: return@produceState
        if (whole != value) value = whole
    }.value
}
