/*
 * Applies each chat photo update to the view model's entry for that chat id, replacing its
 * thumbnail bytes and small-photo file id.
 */
package com.telronix.ui.browse

import dev.g000sha256.tdl.dto.UpdateChatPhoto

import kotlinx.coroutines.flow.FlowCollector

internal class ChatPhotoCollector(
    private val viewModel: ChatListViewModel,
) : FlowCollector<UpdateChatPhoto> {
    override suspend fun emit(value: UpdateChatPhoto) {
        // A null photo leaves the thumbnail null and the file id 0, and a photo without a small
        // size also gets file id 0.
        viewModel.edit(value.chatId) { chat ->
            chat.copy(
                photoThumbnail = value.photo?.minithumbnail?.data,
                photoFileId = value.photo?.small?.id ?: 0,
            )
        }
    }
}
