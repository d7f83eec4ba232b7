// Stand-in for the messaging service behind TDLib (see JsonClient.kt): the user's chats, read from
// the library folder. Each sub-folder is a chat named after it; a file `.group` or `.person` in it
// makes it a group or a private chat (else a channel), `.archived` puts it in the archive. Each video
// file in it is a video message. Used by the tests and the README's run command; never shipped.
package org.drinkless.tdlib

import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class StandInLibrary(private val root: File?) {
    class Chat(val id: Long, val dir: File) {
        val title: String get() = dir.name
        val archived: Boolean get() = File(dir, ".archived").exists()
        val kind: String get() = when {
            File(dir, ".person").exists() -> "person"
            File(dir, ".group").exists() -> "group"
            else -> "channel"
        }
        val videos: List<File>
            get() = dir.listFiles { f -> f.isFile && f.extension.lowercase() in VIDEO }.orEmpty().sortedByDescending { it.lastModified() }
        val lastDate: Long get() = videos.firstOrNull()?.lastModified() ?: dir.lastModified()
    }

    /** Every chat, the most recently active first. */
    fun chats(): List<Chat> = root?.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }.orEmpty()
        .map { Chat(idOf(it.name), it) }
        .sortedByDescending { it.lastDate }

    fun chat(id: Long): Chat? = chats().firstOrNull { it.id == id }

    /** The chats of a list ("chatListMain", "chatListArchive"), as TDLib's `chats`. */
    fun chatIds(list: JsonObject?, limit: Int): JsonObject {
        val archive = list?.type == "chatListArchive"
        val ids = if (list?.type == "chatListFolder") emptyList() else chats().filter { it.archived == archive }.map { it.id }
        return td("chats") {
            put("total_count", ids.size)
            putJsonArray("chat_ids") { ids.take(limit).forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
        }
    }

    fun chatJson(c: Chat): JsonObject = td("chat") {
        put("id", c.id)
        put("title", c.title)
        put("type", when (c.kind) {
            "person" -> td("chatTypePrivate") { put("user_id", c.id and 0xffffff) }
            "group" -> td("chatTypeSupergroup") { put("supergroup_id", c.id and 0xffffff); put("is_channel", false) }
            else -> td("chatTypeSupergroup") { put("supergroup_id", c.id and 0xffffff); put("is_channel", true) }
        })
        put("permissions", td("chatPermissions"))
        put("notification_settings", td("chatNotificationSettings") { put("use_default_mute_for", true) })
        put("available_reactions", td("chatAvailableReactionsAll"))
        put("video_chat", td("videoChat"))
        putJsonArray("positions") {}
        putJsonArray("chat_lists") { add(td(if (c.archived) "chatListArchive" else "chatListMain")) }
    }

    fun videoCount(chatId: Long): JsonObject? = chat(chatId)?.let { c -> td("count") { put("count", c.videos.size) } }

    companion object {
        val VIDEO = setOf("mp4", "mkv", "webm", "mov", "avi", "m4v")

        /** A stable chat id for a folder name, shaped like a channel's. */
        fun idOf(name: String): Long = -(1_000_000_000_000L + (name.hashCode().toLong() and 0x7fffffff))
    }
}
