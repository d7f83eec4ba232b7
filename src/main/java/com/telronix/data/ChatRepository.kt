package com.telronix.data

import com.telronix.online.KnownMedia

import dev.g000sha256.tdl.TdlClient
import dev.g000sha256.tdl.TdlResult
import dev.g000sha256.tdl.dto.ChatList
import dev.g000sha256.tdl.dto.ChatListArchive
import dev.g000sha256.tdl.dto.ChatListFolder
import dev.g000sha256.tdl.dto.ChatListMain
import dev.g000sha256.tdl.dto.ChatMemberStatusLeft
import dev.g000sha256.tdl.dto.ChatTypeSupergroup
import dev.g000sha256.tdl.dto.MessageTopicForum
import dev.g000sha256.tdl.dto.SearchMessagesChatTypeFilter
import dev.g000sha256.tdl.dto.SearchMessagesChatTypeFilterChannel
import dev.g000sha256.tdl.dto.SearchMessagesChatTypeFilterGroup
import dev.g000sha256.tdl.dto.SearchMessagesChatTypeFilterPrivate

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

    /** The newest videos across all chats, or across the chats the kids lock allows. */
    suspend fun recentMedia(): List<MediaItem> =
        ChatGate.browsing.value?.flatMap { mediaPage(it, limit = RECENT).items }?.sortedByDescending { it.date }?.take(RECENT)
            ?: client.searchMessages(null, "", "", RECENT, videoFilter, null, 0, 0).value().messages.filterNotNull().mapNotNull { MediaMapper.videoOf(it) }
                .also(KnownMedia::note)

    suspend fun mediaItem(chatId: Long, messageId: Long): MediaItem? =
        client.getMessage(chatId, messageId).getValueOrNull()?.let { MediaMapper.videoOf(it) }

    /** The link that opens [messageId] of [chatId] in the service's apps; null when it has none. */
    suspend fun messageLink(chatId: Long, messageId: Long): String? =
        client.getMessageLink(chatId, messageId, 0, 0, "", false, false).getValueOrNull()?.link

    /** The forum topic a message is in; 0 when it is in none. */
    suspend fun topicOf(chatId: Long, messageId: Long): Int =
        (client.getMessage(chatId, messageId).value().topicId as? MessageTopicForum)?.forumTopicId ?: 0

    /** What a chat's page shows of it; a supergroup the user has left (or never joined) can be joined. */
    suspend fun chatInfo(chatId: Long): ChatInfo? {
        val found = client.getChat(chatId).getValueOrNull() ?: return null
        val chat = ChatSummary.of(found)
        val group = (found.type as? ChatTypeSupergroup)?.let { client.getSupergroup(it.supergroupId).getValueOrNull() }
        val username = group?.usernames?.activeUsernames?.firstOrNull().orEmpty()
        return ChatInfo(chat.id, chat.title, chat.kind, username = username, canJoin = group?.status is ChatMemberStatusLeft,
            link = username.ifEmpty { null }?.let { "https://t.me/$it" })
    }

    /** The public chat [username] names, or null when there is none. */
    suspend fun findByUsername(username: String): ChatSummary? =
        client.searchPublicChat(username).getValueOrNull()?.let { ChatSummary.of(it) }

    /** A page of the videos across chats that match [query] and [filters], as far as the kids lock allows. */
    suspend fun searchAllChats(query: String, cursor: AllChatsCursor?, filters: SearchFilters): AllChatsPage =
        searchChats(query, cursor, filters) { true }

    /** As [searchAllChats], kept to [chats]: reads on a few pages while none of theirs come. */
    suspend fun searchAddedChats(query: String, chats: Set<Long>, cursor: AllChatsCursor?, filters: SearchFilters): AllChatsPage =
        searchChats(query, cursor, filters) { it in chats }

    private suspend fun searchChats(query: String, cursor: AllChatsCursor?, filters: SearchFilters, keep: (Long) -> Boolean): AllChatsPage {
        val allowed = ChatGate.browsing.value
        val list = if (filters.archived) null else ChatListMain()
        var offset = cursor?.offset.orEmpty()
        var reads = 0
        var items: List<MediaItem>
        do {
            val found = client.searchMessages(list, query, offset, AllChatsSearch.PAGE, videoFilter, filters.chatType.typeFilter, 0, 0).value()
            items = found.messages.filterNotNull().mapNotNull { MediaMapper.videoOf(it) }.filter { keep(it.chatId) && KidsLock.allows(allowed, it.chatId) }
            offset = found.nextOffset
        } while (items.isEmpty() && offset.isNotEmpty() && ++reads < AllChatsSearch.READS)
        KnownMedia.note(items)
        val chats = items.map { it.chatId }.distinct().mapNotNull { id -> summary(id)?.let(ChatBrief::of) }
        return AllChatsPage(items, chats, AllChatsCursor(offset, offset.isEmpty()))
    }

    private val SearchChatType.typeFilter: SearchMessagesChatTypeFilter?
        get() = when (this) {
            SearchChatType.All -> null
            SearchChatType.Channels -> SearchMessagesChatTypeFilterChannel()
            SearchChatType.Groups -> SearchMessagesChatTypeFilterGroup()
            SearchChatType.People -> SearchMessagesChatTypeFilterPrivate()
        }

    private fun <T> TdlResult<T>.value(): T = when (this) {
        is TdlResult.Success -> result
        is TdlResult.Failure -> throw TdFailure(code, message)
    }
}
