// Stand-in for the messaging service behind TDLib (see JsonClient.kt): the user's chats, read from
// the library folder. Each sub-folder is a chat named after it; a file `.group` or `.person` in it
// makes it a group or a private chat (else a channel), `.archived` puts it in the archive. Each video
// file in it is a video message (a name with ".round." a round video), each audio file an audio
// message; an image with a video's base name is its thumbnail, and a text file with it (`<name>.txt`)
// its caption on the first line, `duration=<seconds>` and `qualities=720,480` (the service's other
// qualities: the same bytes, each under a file id of its own) on others. Used by the tests and the README's run command; never shipped. A chat's `.title` (first line) renames it and its `.photo.jpg`
// (or .png) is its picture; the library's `.folders` holds chat folders, one a line: "Name: chat, chat".
// A chat's `.username` (first line) is its public username, its `.invite` (first line) the hash of its
// invite link (t.me/+hash); a chat with `.left` is one the user isn't in (not listed, joinable).
// A folder `<video's base name>.comments/` beside a channel's video holds the files posted in its
// comments: its reply count, and its thread in the channel's discussion chat (the stand-in's own, in
// no list), whose messages are the files of all the channel's `.comments/` folders, oldest first.
// That chat, a group titled "<channel> Chat", answers getChat, getMessage, its message search and
// count, getSupergroup and its links as the listed chats do, but is in no chat list.
package org.drinkless.tdlib

import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class StandInLibrary(private val root: File?) {
    open class Chat(val id: Long, val dir: File) {
        open val title: String get() = File(dir, ".title").takeIf { it.isFile }?.readLines()?.firstOrNull()?.trim()?.ifEmpty { null } ?: dir.name
        val photo: File? get() = listOf(".photo.jpg", ".photo.png").map { File(dir, it) }.firstOrNull { it.isFile }
        val archived: Boolean get() = File(dir, ".archived").exists()
        val left: Boolean get() = File(dir, ".left").exists()
        val username: String? get() = File(dir, ".username").takeIf { it.isFile }?.readLines()?.firstOrNull()?.trim()?.removePrefix("@")
        open val kind: String get() = when {
            File(dir, ".person").exists() -> "person"
            File(dir, ".group").exists() -> "group"
            else -> "channel"
        }
        val videos: List<File>
            get() = files.filter { f -> f.extension.lowercase() in VIDEO && ".round." !in f.name.lowercase() }.sortedByDescending { it.lastModified() }
        val lastDate: Long get() = videos.firstOrNull()?.lastModified() ?: dir.lastModified()

        /** Every message file, oldest first: its place gives its message id. */
        open val files: List<File>
            get() = dir.listFiles { f -> f.isFile && f.extension.lowercase() in VIDEO + AUDIO }.orEmpty()
                .sortedWith(compareBy<File> { it.lastModified() }.thenBy { it.name })

        fun messageId(index: Int): Long = (index + 1).toLong() shl 20
    }

    /** A channel's discussion chat, a group in no list: the files of all the channel's `.comments/` folders, oldest first. */
    class Discussion(private val channel: Chat) : Chat(idOf(channel.dir.name + ".comments"), File(channel.dir, ".comments")) {
        override val title: String get() = "${channel.title} Chat"
        override val kind: String get() = "group"
        override val files: List<File>
            get() = channel.dir.listFiles { f -> f.isDirectory && f.name.endsWith(".comments") }.orEmpty().flatMap { Chat(0, it).files }
                .sortedWith(compareBy<File> { it.lastModified() }.thenBy { it.name })
    }

    /** Every chat, the most recently active first. */
    fun chats(): List<Chat> = root?.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }.orEmpty()
        .map { Chat(idOf(it.name), it) }
        .sortedByDescending { it.lastDate }

    /** A listed chat, or a channel's discussion chat. */
    fun chat(id: Long): Chat? = everyChat().firstOrNull { it.id == id }

    private fun everyChat(): List<Chat> = chats().let { all -> all + all.filter { it.kind == "channel" }.map(::Discussion) }

    /** The chats of a list ("chatListMain", "chatListArchive"), as TDLib's `chats`. */
    /** The chat folders of `.folders`: id (from 1), name and chat ids. */
    fun folders(): List<Triple<Int, String, List<Long>>> =
        root?.let { File(it, ".folders") }?.takeIf { it.isFile }?.readLines().orEmpty().filter { ':' in it }.mapIndexed { i, line ->
            Triple(i + 1, line.substringBefore(':').trim(), line.substringAfter(':').split(',').map { idOf(it.trim()) })
        }

    fun foldersUpdate(): JsonObject = td("updateChatFolders") {
        putJsonArray("chat_folders") {
            folders().forEach { (id, name, _) ->
                add(td("chatFolderInfo") {
                    put("id", id)
                    put("name", td("chatFolderName") { put("text", td("formattedText") { put("text", name) }) })
                    put("icon", td("chatFolderIcon") { put("name", "Custom") })
                })
            }
        }
    }

    /** What the updates follow of each chat: its title, picture and messages. */
    data class Mark(val title: String, val photo: Long, val messages: Set<Long>)

    fun marks(): Map<Long, Mark> = chats().associate { c ->
        c.id to Mark(c.title, c.photo?.lastModified() ?: 0, c.files.indices.map { c.messageId(it) }.toSet())
    }

    fun chatIds(list: JsonObject?, limit: Int): JsonObject {
        val archive = list?.type == "chatListArchive"
        val inFolder = folders().firstOrNull { it.first == list?.int("chat_folder_id") }?.third?.toSet()
        val ids = if (list?.type == "chatListFolder") chats().filter { it.id in inFolder.orEmpty() }.map { it.id }
        else chats().filter { it.archived == archive && !it.left }.map { it.id }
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
        c.photo?.let { p -> put("photo", photoJson(p)) }
        putJsonArray("positions") {}
        putJsonArray("chat_lists") { if (c !is Discussion) add(td(if (c.archived) "chatListArchive" else "chatListMain")) }
    }

    fun photoJson(p: File): JsonObject = td("chatPhotoInfo") { put("small", file(p)); put("big", file(p)) }

    fun videoCount(chatId: Long): JsonObject? = chat(chatId)?.let { c -> td("count") { put("count", c.videos.size) } }

    private fun kindOf(f: File) = when {
        f.extension.lowercase() in AUDIO -> "searchMessagesFilterAudio"
        ".round." in f.name.lowercase() -> "searchMessagesFilterVideoNote"
        else -> "searchMessagesFilterVideo"
    }

    /** searchChatMessages: newest first, from before `from_message_id`, of the filter's kind. */
    fun search(r: JsonObject): JsonObject? {
        val c = chat(r.long("chat_id")) ?: return null
        val from = r.long("from_message_id").takeIf { it > 0 } ?: Long.MAX_VALUE
        val kind = r.obj("filter")?.type ?: "searchMessagesFilterVideo"
        val query = r.text("query").trim()
        val all = c.files.withIndex().filter { (i, f) ->
            c.messageId(i) < from && kindOf(f) == kind && (query.isEmpty() || f.name.contains(query, ignoreCase = true))
        }.reversed()
        val page = all.take(r.int("limit").coerceAtLeast(1))
        return td("foundChatMessages") {
            put("total_count", all.size)
            putJsonArray("messages") { page.forEach { (i, f) -> add(message(c, i, f)) } }
            put("next_from_message_id", if (all.size > page.size) c.messageId(page.last().index) else 0L)
        }
    }

    /**
     * searchMessages over every chat of `chat_list` (null: the main and the archive lists) of the
     * `chat_type_filter`'s kind: the newest videos first whose file name or caption holds `query`
     * (any case), `limit` of them from `offset` (a count, "" for the start).
     */
    fun searchAll(r: JsonObject): JsonObject {
        val query = r.text("query").trim()
        val list = r.obj("chat_list")?.type
        val kind = mapOf("Channel" to "channel", "Group" to "group", "Private" to "person")[r.obj("chat_type_filter")?.type?.removePrefix("searchMessagesChatTypeFilter")]
        val all = chats().filter { !it.left && (list == null || it.archived == (list == "chatListArchive")) && (kind == null || it.kind == kind) }.flatMap { c -> c.files.withIndex().filter { kindOf(it.value) == "searchMessagesFilterVideo" }.map { Triple(c, it.index, it.value) } }
            .filter { (_, _, f) -> query.isEmpty() || f.name.contains(query, ignoreCase = true) || sidecar(f).firstOrNull { !it.startsWith("duration=") && !it.startsWith("qualities=") }.orEmpty().contains(query, ignoreCase = true) }
            .sortedByDescending { it.third.lastModified() }
        val from = r.text("offset").toIntOrNull() ?: 0
        val page = all.drop(from).take(r.int("limit").coerceAtLeast(1))
        return td("foundMessages") {
            put("total_count", all.size)
            putJsonArray("messages") { page.forEach { (c, i, f) -> add(message(c, i, f)) } }
            put("next_offset", if (from + page.size < all.size) "${from + page.size}" else "")
        }
    }

    /** searchPublicChat: the chat whose `.username` (first line) is the name, any case. */
    fun publicChat(username: String): Chat? = chats().firstOrNull { it.username.equals(username, ignoreCase = true) }

    /** getSupergroup: a group or channel chat's usernames and whether the user is in it. */
    fun supergroup(id: Long): JsonObject? = everyChat().firstOrNull { it.kind != "person" && it.id and 0xffffff == id }?.let { c ->
        td("supergroup") {
            put("id", id)
            c.username?.let { name -> put("usernames", td("usernames") { putJsonArray("active_usernames") { add(JsonPrimitive(name)) } }) }
            put("status", td(if (c.left) "chatMemberStatusLeft" else "chatMemberStatusMember"))
            put("is_channel", c.kind == "channel")
        }
    }

    /** The chat whose `.invite` hash the invite link ends with. */
    fun invited(link: String): Chat? {
        val hash = link.substringAfterLast('/').removePrefix("+")
        return chats().firstOrNull { c -> File(c.dir, ".invite").takeIf { it.isFile }?.readLines()?.firstOrNull()?.trim() == hash }
    }

    /** checkChatInviteLink: the chat's id only for a chat the user is in, as for a private group. */
    fun inviteInfo(c: Chat): JsonObject = td("chatInviteLinkInfo") {
        put("chat_id", if (c.left) 0L else c.id)
        put("type", td(if (c.kind == "channel") "inviteLinkChatTypeChannel" else "inviteLinkChatTypeSupergroup"))
        put("title", c.title)
        put("member_count", 1)
    }

    /** getMessageLinkInfo for t.me/<username>/<n> and t.me/c/<id>/<n>: the chat and its n-th message file. */
    fun messageLinkInfo(url: String): JsonObject {
        val path = url.substringAfter("t.me/").substringBefore('?').split('/')
        val c = if (path.firstOrNull() == "c") path.getOrNull(1)?.toLongOrNull()?.let { chat(-(it + 1_000_000_000_000L)) } else publicChat(path.first())
        val n = path.lastOrNull()?.toLongOrNull() ?: 0
        return td("messageLinkInfo") {
            put("is_public", path.firstOrNull() != "c")
            put("chat_id", c?.id ?: 0L)
            c?.let { message(it.id, n shl 20) }?.let { put("message", it) }
        }
    }

    fun message(chatId: Long, messageId: Long): JsonObject? {
        val c = chat(chatId) ?: return null
        val i = (messageId shr 20).toInt() - 1
        return c.files.getOrNull(i)?.let { message(c, i, it) }
    }

    /** A channel video's comments: its discussion chat and the files of its `.comments/` folder there, by index. */
    private fun comments(chatId: Long, messageId: Long): Pair<Chat, List<IndexedValue<File>>>? {
        val c = chat(chatId)?.takeIf { it.kind == "channel" } ?: return null
        val folder = c.files.getOrNull((messageId shr 20).toInt() - 1)?.let { File(c.dir, it.nameWithoutExtension + ".comments") }?.takeIf { it.isDirectory } ?: return null
        val d = Discussion(c)
        return d to d.files.withIndex().filter { it.value.parentFile == folder }
    }

    /** getMessageThread: the thread of a channel video's comments, in the discussion chat. */
    fun thread(r: JsonObject): JsonObject? = comments(r.long("chat_id"), r.long("message_id"))?.let { (d, files) ->
        td("messageThreadInfo") {
            put("chat_id", d.id)
            put("message_thread_id", r.long("message_id"))
            put("reply_info", td("messageReplyInfo") { put("reply_count", files.size) })
            putJsonArray("messages") {}
        }
    }

    /** getMessageThreadHistory: the comments newest first, from before `from_message_id`. */
    fun threadHistory(r: JsonObject): JsonObject? = comments(r.long("chat_id"), r.long("message_id"))?.let { (d, files) ->
        val from = r.long("from_message_id").takeIf { it > 0 } ?: Long.MAX_VALUE
        val page = files.filter { d.messageId(it.index) < from }.reversed().take(r.int("limit").coerceAtLeast(1))
        td("messages") {
            put("total_count", files.size)
            putJsonArray("messages") { page.forEach { (i, f) -> add(message(d, i, f)) } }
        }
    }

    fun message(c: Chat, i: Int, f: File): JsonObject = td("message") {
        put("id", c.messageId(i))
        put("chat_id", c.id)
        put("sender_id", td("messageSenderChat") { put("chat_id", c.id) })
        put("date", f.lastModified() / 1000)
        put("can_be_saved", true)
        put("is_channel_post", c.kind == "channel")
        File(c.dir, f.nameWithoutExtension + ".comments").takeIf { c.kind == "channel" && it.isDirectory }?.let { folder ->
            put("interaction_info", td("messageInteractionInfo") { put("reply_info", td("messageReplyInfo") { put("reply_count", Chat(0, folder).files.size) }) })
        }
        val side = sidecar(f)
        val duration = side.firstNotNullOfOrNull { Regex("duration=(\\d+)").find(it)?.groupValues?.get(1)?.toInt() } ?: 0
        val caption = td("formattedText") { put("text", side.firstOrNull { !it.startsWith("duration=") && !it.startsWith("qualities=") }.orEmpty()) }
        put("content", when (kindOf(f)) {
            "searchMessagesFilterAudio" -> td("messageAudio") {
                put("audio", td("audio") {
                    put("duration", duration); put("file_name", f.name); put("mime_type", "audio/mpeg"); put("audio", file(f))
                })
                put("caption", caption)
            }
            "searchMessagesFilterVideoNote" -> td("messageVideoNote") {
                put("video_note", td("videoNote") { put("duration", duration); put("length", 384); put("video", file(f)) })
            }
            else -> td("messageVideo") {
                val height = Regex("(\\d{3,4})p").find(f.name)?.groupValues?.get(1)?.toInt() ?: 0
                put("video", td("video") {
                    put("duration", duration); put("width", height * 16 / 9); put("height", height)
                    put("file_name", f.name); put("mime_type", "video/${f.extension.lowercase()}")
                    thumbnailOf(f)?.let { image ->
                        put("thumbnail", td("thumbnail") { put("format", td("thumbnailFormatJpeg")); put("width", 320); put("height", 180); put("file", file(image)) })
                    }
                    put("video", file(f))
                })
                // The service's other qualities (`qualities=720,480` in the sidecar), here the same file under an id of its own: nothing is transcoded.
                putJsonArray("alternative_videos") {
                    side.firstOrNull { it.startsWith("qualities=") }?.removePrefix("qualities=")?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.forEach { h ->
                        add(td("alternativeVideo") { put("id", h); put("width", h * 16 / 9); put("height", h); put("codec", "h264"); put("hls_file", file(f)); put("video", file(Quality(f, h))) })
                    }
                }
                putJsonArray("storyboards") {}
                put("caption", caption)
            }
        })
    }

    private fun sidecar(f: File): List<String> = File(f.parentFile, f.nameWithoutExtension + ".txt").takeIf { it.isFile }?.readLines().orEmpty()

    private fun thumbnailOf(f: File): File? =
        listOf("jpg", "jpeg", "png", "webp").map { File(f.parentFile, f.nameWithoutExtension + "." + it) }.firstOrNull { it.isFile }

    /** A library file as TDLib's `file`; [done] when its copy is complete, else [have] bytes copied while [active]. */
    fun file(f: File, done: Boolean = false, have: Long = 0L, active: Boolean = !done && have > 0L): JsonObject = td("file") {
        val id = fileIdOf(f)
        files[id] = f
        put("id", id)
        put("size", f.length())
        put("expected_size", f.length())
        put("local", td("localFile") {
            put("path", if (done) (copies[id] ?: f).path else "")
            put("can_be_downloaded", true)
            put("can_be_deleted", done || have > 0L)
            put("is_downloading_active", active)
            put("is_downloading_completed", done)
            put("downloaded_size", if (done) f.length() else have)
        })
        put("remote", td("remoteFile") { put("id", "r$id"); put("unique_id", "u$id"); put("is_uploading_completed", true) })
    }

    /** A quality the service offers of [f]: the same bytes, under a file id of its own. */
    class Quality(f: File, val height: Int) : File(f.path)

    companion object {
        val VIDEO = setOf("mp4", "mkv", "webm", "mov", "avi", "m4v")
        val AUDIO = setOf("mp3", "m4a", "ogg", "opus", "flac", "wav")

        /** The signed-in user, a private chat of their own. */
        const val SELF = 777_000_001L

        fun me(): JsonObject = td("user") {
            put("id", SELF)
            put("first_name", "You")
            put("status", td("userStatusEmpty"))
            put("type", td("userTypeRegular"))
            put("have_access", true)
        }

        /** The files "downloaded" so far. */
        val downloaded: MutableSet<Int> = java.util.concurrent.ConcurrentHashMap.newKeySet()

        /** Where each file was "downloaded" to, by its id. */
        val copies = java.util.concurrent.ConcurrentHashMap<Int, File>()

        /** Every file handed out, by its id. */
        val files = java.util.concurrent.ConcurrentHashMap<Int, File>()

        fun fileIdOf(f: File): Int = ((f.absolutePath + ((f as? Quality)?.height ?: "")).hashCode() and 0x3fffffff) + 1

        /** A stable chat id for a folder name, shaped like a channel's. */
        fun idOf(name: String): Long = -(1_000_000_000_000L + (name.hashCode().toLong() and 0x7fffffff))
    }
}
