package com.telronix.data

/** A link to the messaging service: an invite, a public chat or one of its posts. */
sealed interface TgLink {
    data class Invite(val url: String) : TgLink
    data class Public(val username: String) : TgLink
    data class Post(val url: String) : TgLink
}

/** Reads the service's links (t.me and telegram.me, with or without the scheme). */
object TelegramLinks {
    private val LINK = Regex("(?i)^(?:https?://)?(?:www\\.)?(?:t|telegram)\\.me/([^?#]+?)/?(?:[?#].*)?$")
    private val POST = Regex("^(?:c/\\d+|[A-Za-z]\\w+)/\\d+(?:/\\d+)?$")

    /** The link [text] is, or null when it is none. */
    fun parse(text: String): TgLink? {
        val path = LINK.find(text.trim())?.groupValues?.get(1) ?: return null
        return when {
            path.startsWith("+") || path.startsWith("joinchat/") -> TgLink.Invite("https://t.me/$path")
            POST.matches(path) -> TgLink.Post("https://t.me/$path")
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
