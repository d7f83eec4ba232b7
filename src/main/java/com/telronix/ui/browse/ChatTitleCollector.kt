/*
 * Forwards each chat title update to the view model, which copies in the new title for the chat
 * with that id and keeps its other fields.
 */
package com.telronix.ui.browse

import dev.g000sha256.tdl.dto.UpdateChatTitle

import kotlinx.coroutines.flow.FlowCollector

internal class ChatTitleCollector(
    private val viewModel: ChatListViewModel,
) : FlowCollector<UpdateChatTitle> {
    override suspend fun emit(value: UpdateChatTitle) {
        viewModel.edit(value.chatId) { it.copy(title = value.title) }
    }
}
