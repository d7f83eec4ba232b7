package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.telronix.data.ChatInfo
import com.telronix.data.ChatRepository
import com.telronix.data.PageQueries
import com.telronix.data.QueryKey
import com.telronix.data.Td
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/** Upper bound for waiting on a connected session and fetching a chat's info. */
internal const val CHAT_INFO_TIMEOUT_MS = 20_000L

/** The resolved [ChatInfo], a `failed` flag, and a `retry` that re-runs the load. */
internal class ChatInfoLoad(
    val info: ChatInfo?,
    val failed: Boolean,
    val retry: () -> Unit,
)

/**
 * Loads a chat's [ChatInfo] through [PageQueries.cache] (stale-while-revalidate; a failed
 * fetch keeps showing the last good data), bounded by [CHAT_INFO_TIMEOUT_MS].
 * `failed` means neither a fresh nor a cached snapshot exists.
 */
@Composable
internal fun rememberChatInfo(chatId: Long): ChatInfoLoad {
    /**
     * Keyed on chatId, so a new chat starts at zero; bumping it re-keys produceState and reruns
     * the load.
     */
    var attempt by remember(chatId) { mutableIntStateOf(0) }
    val key = QueryKey.ChatInfo(chatId)
    val result by produceState(
        PageQueries.cache.data(key) to false, chatId, attempt,
    ) {
        // Stale-while-revalidate render: paint any cached snapshot first, then settle
        // for the bounded fresh fetch and only degrade to the kept snapshot on failure.
        val kept = PageQueries.cache.peek(key, 600_000L)
        value = kept?.data to false
        // A cached snapshot that is not stale skips the fetch entirely.
        if (kept != null && !kept.stale) return@produceState
        val fresh = try {
            withTimeoutOrNull(CHAT_INFO_TIMEOUT_MS) {
                // No connected session within the timeout yields null, handled like a failed
                // fetch.
                val session = Td.awaitConnectedSessionOrNull()
                    ?: return@withTimeoutOrNull null
                PageQueries.cache.fetch(key) {
                    // A missing chat becomes an exception, caught below and treated as failure.
                    ChatRepository(session.client).chatInfo(chatId)
                        ?: throw NoSuchElementException()
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation on a chatId or attempt change is not swallowed as a
            // failure.
            throw e
        } catch (_: Exception) {
            null
        }
        // Failed only when both the fetch and the kept snapshot came up empty.
        value = when {
            fresh != null -> fresh to false
            kept != null -> kept.data to false
            else -> null to true
        }
    }
    return ChatInfoLoad(
        info = result.first,
        failed = result.second,
        retry = { attempt += 1 },
    )
}
