package com.telronix.data

import dev.g000sha256.tdl.TdlClient
import dev.g000sha256.tdl.TdlResult
import dev.g000sha256.tdl.dto.ChatList
import dev.g000sha256.tdl.dto.ChatListArchive
import dev.g000sha256.tdl.dto.ChatListFolder
import dev.g000sha256.tdl.dto.ChatListMain

/** The user's chats, read from the service through [client]. */
class ChatRepository(private val client: TdlClient) {
    /** The first [limit] chats of [list], in the list's order; fewer means the list ended. */
    suspend fun chatIds(list: ChatList, limit: Int): List<Long> = client.getChats(list, limit).value().chatIds.toList()

    suspend fun mainIds(limit: Int) = chatIds(ChatListMain(), limit)
    suspend fun archiveIds(limit: Int) = chatIds(ChatListArchive(), limit)
    suspend fun folderIds(folderId: Int, limit: Int) = chatIds(ChatListFolder(folderId), limit)

    suspend fun summary(chatId: Long, archived: Boolean = false): ChatSummary? =
        client.getChat(chatId).getValueOrNull()?.let { ChatSummary.of(it, archived) }

    private fun <T> TdlResult<T>.value(): T = when (this) {
        is TdlResult.Success -> result
        is TdlResult.Failure -> throw TdFailure(code, message)
    }
}
