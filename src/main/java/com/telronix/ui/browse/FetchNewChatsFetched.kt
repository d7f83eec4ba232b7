package com.telronix.ui.browse

import com.telronix.data.ChatRepository
import com.telronix.data.ChatSummary

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Looks up each fresh chat's summary in its own coroutine and waits for all of
 * them; a failed lookup yields null in its slot.
 */
internal class FetchNewChatsFetched(
    private val fresh: List<Long>,
    private val repository: ChatRepository,
) {
    suspend operator fun invoke(): List<ChatSummary?> = coroutineScope {
        // Results keep the order of fresh, so slot i belongs to fresh[i]; empty input gives an
        // empty list.
        fresh.map { id -> async { FetchChatSummary(repository, id)() } }.awaitAll()
    }
}
