/*
 * Looks up one chat's summary for the fixed id and returns null if the repository call throws.
 */
package com.telronix.ui.browse

import com.telronix.data.ChatRepository
import com.telronix.data.ChatSummary

internal class FetchChatSummary(
    private val repository: ChatRepository,
    private val id: Long,
) {
    suspend operator fun invoke(): ChatSummary? = runCatching { repository.summary(id) }.getOrNull()
}
