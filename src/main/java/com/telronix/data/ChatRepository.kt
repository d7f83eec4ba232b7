package com.telronix.data

import com.telronix.online.KnownMedia

import dev.g000sha256.tdl.TdlClient
import dev.g000sha256.tdl.TdlResult
import dev.g000sha256.tdl.dto.ChatList
import dev.g000sha256.tdl.dto.ChatListArchive
import dev.g000sha256.tdl.dto.ChatListFolder
import dev.g000sha256.tdl.dto.ChatListMain
import dev.g000sha256.tdl.dto.MessageTopicForum

/** The user's chats, read from the service through [client]. */
class ChatRepository(private val client: TdlClient) {
    companion object {
        const val PAGE = 50
        const val RECENT = 50
    }

    /** The first [limit] chats of [list], in the list's order; fewer means the list ended. */
    suspend fun chatIds(list: ChatList, limit: Int): List<Long> = client.getChats(list, limit).value().chatIds.toList()

    suspend fun mainIds(limit: Int) = chatIds(ChatListMain(), limit)
    suspend fun archiveIds(limit: Int) = chatIds(ChatListArchive(), limit)
    suspend fun folderIds(folderId: Int, limit: Int) = chatIds(ChatListFolder(folderId), limit)

    suspend fun summary(chatId: Long, archived: Boolean = false): ChatSummary? =
        client.getChat(chatId).getValueOrNull()?.let { ChatSummary.of(it, archived) }

    /** A page of [chatId]'s videos, newest first, matching [query]. */
    suspend fun mediaPage(chatId: Long, cursors: MediaCursors = MediaCursors(), query: String = "", limit: Int = PAGE, topic: Int = 0): MediaPage {
        val page = searchPage(client, chatId, videoFilter, cursors.fromMessageId, limit, query) { MediaMapper.videoOf(it) }
        val items = if (topic == 0) page.items else page.items.filter { it.topicId == topic }
        KnownMedia.note(items)
        return MediaPage(items, MediaCursors(page.next, page.done), page.done)
    }

    /** The newest videos across all chats. */
    suspend fun recentMedia(): List<MediaItem> =
        client.searchMessages(null, "", "", RECENT, videoFilter, null, 0, 0).value().messages.filterNotNull().mapNotNull { MediaMapper.videoOf(it) }

    suspend fun mediaItem(chatId: Long, messageId: Long): MediaItem? =
        client.getMessage(chatId, messageId).getValueOrNull()?.let { MediaMapper.videoOf(it) }

    /** The link that opens [messageId] of [chatId] in the service's apps; null when it has none. */
    suspend fun messageLink(chatId: Long, messageId: Long): String? =
        client.getMessageLink(chatId, messageId, 0, 0, "", false, false).getValueOrNull()?.link

    /** The forum topic a message is in; 0 when it is in none. */
    suspend fun topicOf(chatId: Long, messageId: Long): Int =
        (client.getMessage(chatId, messageId).value().topicId as? MessageTopicForum)?.forumTopicId ?: 0

    suspend fun chatInfo(chatId: Long): ChatInfo? {
        val chat = summary(chatId) ?: return null
        return ChatInfo(chat.id, chat.title, chat.kind)
    }

    private fun <T> TdlResult<T>.value(): T = when (this) {
        is TdlResult.Success -> result
        is TdlResult.Failure -> throw TdFailure(code, message)
    }
}
