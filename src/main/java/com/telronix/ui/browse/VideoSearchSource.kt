package com.telronix.ui.browse

import com.telronix.data.AddedChats
import com.telronix.data.AllChatsCursor
import com.telronix.data.AllChatsPage
import com.telronix.data.ChatRepository
import com.telronix.data.MediaItem
import com.telronix.data.SearchFilters
import com.telronix.data.Td
import java.io.IOException

/**
 * Source of video search results. Resolves the connected session at call time; [Offline]
 * is thrown when no session is available.
 */
interface VideoSearchSource {
    suspend fun page(query: String, cursor: AllChatsCursor?, filters: SearchFilters): AllChatsPage
    /** Live check that the item's Telegram message is still reachable. `null` when there is
     *  no connected session to check with. */
    suspend fun stillThere(item: MediaItem): Boolean? = null

    /**
     * Subclasses IOException so callers that already handle I/O failures also handle a missing
     * session.
     */
    class Offline : IOException()

    companion object {
        val Telegram: VideoSearchSource = object : VideoSearchSource {
            override suspend fun page(
                query: String,
                cursor: AllChatsCursor?,
                filters: SearchFilters,
            ): AllChatsPage {
                // Wait for a connected session; report Offline if none comes up.
                val session = Td.awaitConnectedSessionOrNull()
                    ?: throw Offline()
                // Built on each call so it wraps the client of the session that was just resolved.
                val repo = ChatRepository(session.client)
                // Scope to the user's added chats once that set has resolved; a null set
                // searches all chats.
                val addedChats = AddedChats.awaitReady()
                return if (addedChats != null) {
                    repo.searchAddedChats(query, addedChats, cursor, filters = filters)
                } else {
                    repo.searchAllChats(query, cursor, filters = filters)
                }
            }

            override suspend fun stillThere(item: MediaItem): Boolean? {
                // Unlike page, a missing session returns null here instead of throwing Offline, so
                // "could not check" stays distinct from "gone".
                val session = Td.awaitConnectedSessionOrNull() ?: return null
                val repo = ChatRepository(session.client)
                // False when the lookup finds nothing for this chat id and message id.
                return repo.mediaItem(item.chatId, item.messageId) != null
            }
        }
    }
}
