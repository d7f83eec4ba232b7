package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember

import com.telronix.data.ChatKind
import com.telronix.data.ChatRepository
import com.telronix.data.ChatSummary
import com.telronix.data.Td
import com.telronix.data.TelegramLinks
import com.telronix.data.TgLink
import com.telronix.data.Usernames
import com.telronix.ui.i18n.localStrings

import kotlinx.coroutines.delay

/** The chat, if any, that [query] names as a username. */
@Composable
fun rememberUsernameChat(query: String): ChatSummary? {
    val name = remember(query) { Usernames.clean(query) }
    val found by produceState<ChatSummary?>(null, name) {
        // Clear the previous result first, because the state outlives key changes and would
        // otherwise show the last query's chat while this one waits.
        value = null
        if (name == null) return@produceState
        // A new name cancels this producer during the delay, so only the name typed last gets
        // looked up.
        delay(350) // let typing settle before looking the name up
        val session = Td.awaitConnectedSessionOrNull() ?: return@produceState
        // A failed lookup counts as no chat.
        value = runCatching { ChatRepository(session.client).findByUsername(name) }.getOrNull()
    }
    return found
}

/**
 * The search candidates with [found] listed first when the query named it
 * and it is not among the local matches already.
 */
fun withUsernameChat(local: List<ChatSummary>, found: ChatSummary?): List<ChatSummary> =
    if (found == null || local.any { it.id == found.id }) local else listOf(found) + local

/** What the search query offers to do: open a linked post, preview an invite, or join the named chat. */
@Composable
fun rememberLinkOffer(query: String, found: ChatSummary?): LinkOffer? {
    val link = remember(query) { TelegramLinks.parse(query) }
    // Whether Telegram reports the found channel or group as joinable.
    val joinable by produceState(false, found?.id) {
        // Reset for the same reason as above, so a new found chat never inherits the old answer.
        value = false
        val chat = found ?: return@produceState
        if (chat.kind != ChatKind.Channel && chat.kind != ChatKind.Group) return@produceState
        val session = Td.awaitConnectedSessionOrNull() ?: return@produceState
        value = runCatching {
            // A missing chat info or a failure both mean not joinable.
            ChatRepository(session.client).chatInfo(chat.id)?.canJoin == true
        }.getOrDefault(false)
    }
    val strings = localStrings.current
    return when (link) {
        is TgLink.Post -> LinkOffer(strings.linkOpenPost, strings.linkOpenPostDetail, link)
        is TgLink.Invite -> LinkOffer(strings.linkPreviewJoin, strings.linkPreviewJoinDetail, link)
        else -> {
            val name = Usernames.clean(query)
            // The join link is built from the cleaned query.
            if (found != null && joinable && name != null) LinkOffer(
                label = strings.linkJoinNamed(found.title),
                detail = strings.linkJoinDetail,
                link = TgLink.Public(name),
            ) else null
        }
    }
}
