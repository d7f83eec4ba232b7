package com.telronix.data

import com.telronix.i18n.L
import dev.g000sha256.tdl.TdlClient
import dev.g000sha256.tdl.TdlResult

/** A link to the messaging service: an invite, a public chat or one of its posts. */
sealed interface TgLink {
    data class Invite(val url: String) : TgLink
    data class Public(val username: String) : TgLink
    data class Post(val url: String) : TgLink
}

/** Reads the service's links (t.me and telegram.me, with or without the scheme). */
object TelegramLinks {
    private val LINK = Regex("(?i)^(?:https?://)?(?:www\\.)?(?:t|telegram)\\.me/([^?#]+?)/?(\\?[^#]*)?(?:#.*)?$")
    private val POST = Regex("^(?:c/\\d+|[A-Za-z]\\w+)/\\d+(?:/\\d+)?$")

    /** The link [text] is, or null when it is none. */
    fun parse(text: String): TgLink? {
        val match = LINK.find(text.trim()) ?: return null
        val path = match.groupValues[1]
        return when {
            path.startsWith("+") || path.startsWith("joinchat/") -> TgLink.Invite("https://t.me/$path")
            POST.matches(path) -> TgLink.Post("https://t.me/$path${match.groupValues[2]}")
            Usernames.valid(path) -> TgLink.Public(path)
            else -> null
        }
    }
}

/** Usernames of public chats. */
object Usernames {
    private val NAME = Regex("[A-Za-z]\\w{3,31}")

    fun valid(name: String): Boolean = NAME.matches(name)

    /** The username [query] names, as "@name" or a link to the chat; null when it names none. */
    fun clean(query: String): String? {
        val text = query.trim()
        val name = (TelegramLinks.parse(text) as? TgLink.Public)?.username ?: text.takeIf { it.startsWith("@") }?.drop(1)
        return name?.takeIf(::valid)
    }
}

/** What an invite [link] leads to, before joining: its chat and whether the user is in it already. */
data class InvitePreview(
    val link: TgLink.Invite,
    val chatId: Long,
    val title: String,
    val memberCount: Int,
    val alreadyMember: Boolean,
)

/** Where a post link lands. */
sealed interface PostOpen {
    /** The post's video, to play from [startSec]; [chat] is null when it couldn't be read. */
    data class Play(val item: MediaItem, val chat: ChatSummary?, val startSec: Int) : PostOpen

    /** The post's chat, as the post has no video to play; [note] tells why. */
    data class OpenChat(val chat: ChatSummary, val note: String?) : PostOpen

    data class Refused(val reason: String) : PostOpen
}

/** What the kids lock lets links do. */
object LinkRules {
    /** Joining adds a chat the lock never allowed, so only with the lock off ([allowed] null). */
    fun mayJoin(allowed: Set<Long>?): Boolean = allowed == null
}

/** The service's answers to links: invite previews, joining, posts. */
class TelegramLinkActions(private val client: TdlClient) {
    suspend fun previewInvite(link: TgLink.Invite): Result<InvitePreview> = when (val found = client.checkChatInviteLink(link.url)) {
        is TdlResult.Failure -> Result.failure(LinkRefusal(if (found.code == 400) L.linkInviteGone else Failures.humanise(TdFailure(found.code, found.message))))
        is TdlResult.Success -> found.result.let { info ->
            // The chat id comes before joining only for chats the user can read: a member unless it is joinable.
            val member = info.chatId != 0L && ChatRepository(client).chatInfo(info.chatId)?.canJoin == false
            Result.success(InvitePreview(link, info.chatId, info.title, info.memberCount, member))
        }
    }

    /** Joins the chat [link] invites to. */
    suspend fun join(link: TgLink.Invite): Result<ChatSummary> = when (val joined = client.joinChatByInviteLink(link.url)) {
        is TdlResult.Failure -> Result.failure(TdFailure(joined.code, joined.message))
        is TdlResult.Success -> Result.success(ChatSummary.of(joined.result))
    }

    /** A post's video plays; a post without one opens its chat; the kids lock and a gone post refuse. */
    suspend fun openPost(link: TgLink.Post): PostOpen {
        val info = client.getMessageLinkInfo(link.url).getValueOrNull()?.takeIf { it.chatId != 0L } ?: return PostOpen.Refused(L.linkPostGone)
        if (!KidsLock.allows(ChatGate.awaitReady(), info.chatId)) return PostOpen.Refused(L.linkKidsLock)
        val chat = ChatRepository(client).summary(info.chatId)
        val item = info.message?.let(MediaMapper::videoOf)
        return when {
            item != null -> PostOpen.Play(item, chat, info.mediaTimestamp)
            chat != null -> PostOpen.OpenChat(chat, L.linkPostNoVideo)
            else -> PostOpen.Refused(L.linkPostGone)
        }
    }
}
