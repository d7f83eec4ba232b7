package com.telronix.data

import com.telronix.i18n.L
import dev.g000sha256.tdl.TdlClient
import dev.g000sha256.tdl.TdlResult
import dev.g000sha256.tdl.dto.Message
import dev.g000sha256.tdl.dto.MessageAudio
import dev.g000sha256.tdl.dto.MessageTopicForum
import dev.g000sha256.tdl.dto.MessageVideo
import dev.g000sha256.tdl.dto.MessageVideoNote
import dev.g000sha256.tdl.dto.SearchMessagesFilter
import dev.g000sha256.tdl.dto.SearchMessagesFilterAudio
import dev.g000sha256.tdl.dto.SearchMessagesFilterVideo
import dev.g000sha256.tdl.dto.SearchMessagesFilterVideoNote
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** How a chat's videos are ordered; menus follow this order. */
enum class VideoSort { Newest, Oldest, Name, Year, Size, Longest, Unwatched }

/** The value a shelf entry is placed by under each sort: its name, date or year, size or length; null for the rest. */
object VideoSorting {
    fun placedBy(entry: ShelfEntry, sort: VideoSort): Any? {
        val item = entry.item
        return when (sort) {
            VideoSort.Name -> (entry as? ShelfEntry.Show)?.series?.title ?: item.title
            VideoSort.Newest, VideoSort.Oldest -> item.date
            VideoSort.Year -> MediaName.parse(item.nameForParsing, item.caption).year
            VideoSort.Size -> item.sizeBytes
            VideoSort.Longest -> item.durationSec.toLong()
            VideoSort.Unwatched -> null
        }
    }
}

/** A topic of a forum chat. */
data class ForumTopicSummary(val id: Int, val name: String)

/** Which of a chat's videos show; menus follow this order. */
enum class VideoFilter { All, Unwatched, InProgress, Watched, OnDevice, Shows, Singles, HighDefinition }

object SizeFilter {
    /** Whether [bytes] lies in [min]..[max]; a [max] of 0 or less means no upper bound. */
    fun matches(bytes: Long, min: Long, max: Long): Boolean = bytes >= min && (max <= 0 || bytes <= max)
}

/** Where the next page of a chat's videos starts. */
data class MediaCursors(val fromMessageId: Long = 0, val allDone: Boolean = false)

data class MediaPage(val items: List<MediaItem>, val cursors: MediaCursors, val endReached: Boolean)

/** A page of round videos, comments or audio: its items and where the next one starts. */
data class VideoPage(val items: List<MediaItem>, val next: Long, val done: Boolean)

/** A change to a chat's videos, as the service reports it. */
sealed interface VideoChange {
    val chatId: Long

    data class Added(override val chatId: Long, val item: MediaItem) : VideoChange
    data class Removed(override val chatId: Long, val messageId: Long, val byEdit: Boolean = false) : VideoChange
}

/** The changes to one chat that came together. */
data class VideoBatch(val chatId: Long, val changes: List<VideoChange>)

/** A thing refused outright (gone, locked, no thread): the list it was for empties. */
class LinkRefusal(message: String) : Exception(message)

/** What a chat's page shows about the chat. */
data class ChatInfo(
    val id: Long,
    val title: String,
    val kind: ChatKind,
    val description: String = "",
    val memberCount: Int = 0,
    val username: String = "",
    val canJoin: Boolean = false,
    /** The public link that opens the chat in the service's apps; null when it has no username. */
    val link: String? = null,
) {
    val summary: ChatSummary get() = ChatSummary(id, title, kind)
}

/** The first page of a chat's videos for a query, as kept in [PageQueries.cache]. */
data class ChatGrid(val items: List<MediaItem>, val cursors: MediaCursors, val done: Boolean, val serverQuery: String) {
    companion object {
        fun of(page: MediaPage, serverQuery: String) = ChatGrid(page.items, page.cursors, page.endReached, serverQuery)
    }
}

/** Turns the service's messages into [MediaItem]s. */
object MediaMapper {
    fun videoOf(message: Message): MediaItem? {
        val content = message.content as? MessageVideo ?: return null
        val video = content.video
        return MediaItem(
            id = "${message.chatId}:${message.id}",
            chatId = message.chatId,
            messageId = message.id,
            title = MediaName.parse(video.fileName, content.caption.text).title,
            fileName = video.fileName,
            caption = content.caption.text.ifEmpty { null },
            width = video.width,
            height = video.height,
            sizeBytes = video.video.size.takeIf { it > 0 } ?: video.video.expectedSize,
            durationSec = video.duration,
            date = message.date,
            fileId = video.video.id,
            miniThumbnail = video.minithumbnail?.data,
            thumbnailFileId = video.thumbnail?.file?.id ?: 0,
            locality = localityOf(video.video),
            canBeSaved = message.canBeSaved,
            telegramFileUniqueId = video.video.remote.uniqueId,
            topicId = (message.topicId as? MessageTopicForum)?.forumTopicId ?: 0,
            qualities = content.alternativeVideos.map { TelegramQuality(it.height, it.video.size.takeIf { size -> size > 0 } ?: it.video.expectedSize, it.codec, it.video.id) },
        ).let { it.copy(isJoined = SplitPieces.pieceOf(it) != null) }
    }

    fun roundOf(message: Message): MediaItem? {
        val note = (message.content as? MessageVideoNote)?.videoNote ?: return null
        return MediaItem(
            id = "${message.chatId}:${message.id}", chatId = message.chatId, messageId = message.id,
            title = "", width = note.length, height = note.length, sizeBytes = note.video.size,
            durationSec = note.duration, date = message.date, fileId = note.video.id,
            miniThumbnail = note.minithumbnail?.data, thumbnailFileId = note.thumbnail?.file?.id ?: 0,
            locality = localityOf(note.video), canBeSaved = message.canBeSaved,
        )
    }

    fun audioOf(message: Message): MediaItem? {
        val content = message.content as? MessageAudio ?: return null
        val audio = content.audio
        return MediaItem(
            id = "${message.chatId}:${message.id}", chatId = message.chatId, messageId = message.id,
            title = audio.title.ifEmpty { MediaName.parse(audio.fileName, null).title },
            fileName = audio.fileName, caption = content.caption.text.ifEmpty { null },
            sizeBytes = audio.audio.size, durationSec = audio.duration, date = message.date,
            fileId = audio.audio.id, locality = localityOf(audio.audio), canBeSaved = message.canBeSaved,
        )
    }

    private fun localityOf(file: dev.g000sha256.tdl.dto.File) = when {
        file.local.isDownloadingCompleted -> MediaItem.Locality.Downloaded
        file.local.downloadedSize > 0 -> MediaItem.Locality.Cached
        else -> MediaItem.Locality.Remote
    }

    fun formatSize(bytes: Long): String = L.messages.formatter.bytes(bytes)

    fun formatDuration(seconds: Int): String = L.messages.formatter.duration(seconds)
}

/** One search of a chat's messages of a kind, from [from]; [map] keeps the messages of that kind. */
internal suspend fun searchPage(
    client: TdlClient,
    chatId: Long,
    filter: SearchMessagesFilter,
    from: Long,
    limit: Int,
    query: String = "",
    map: (Message) -> MediaItem?,
): VideoPage {
    val found = client.searchChatMessages(chatId, null, query, null, from, 0, limit, filter).value()
    return VideoPage(found.messages.mapNotNull(map), found.nextFromMessageId, found.nextFromMessageId == 0L)
}

private fun <T> TdlResult<T>.value(): T = when (this) {
    is TdlResult.Success -> result
    is TdlResult.Failure -> throw TdFailure(code, message)
}

/** A chat's round videos. */
object ChatVideoNotes {
    suspend fun page(client: TdlClient, chatId: Long, next: Long): VideoPage? =
        searchPage(client, chatId, SearchMessagesFilterVideoNote(), next, PAGE) { MediaMapper.roundOf(it) }

    private const val PAGE = 40
}

/** A chat's audio. */
object ChatAudio {
    class Page(val items: List<MediaItem>, val done: Boolean, internal val next: Long = 0)

    suspend fun page(client: TdlClient, chatId: Long, last: Page?): Page {
        val page = searchPage(client, chatId, SearchMessagesFilterAudio(), last?.next ?: 0, PAGE) { MediaMapper.audioOf(it) }
        return Page(page.items, page.done, page.next)
    }

    private const val PAGE = 50
}

/** The comments under a channel post: the videos in its discussion thread. */
object PostComments {
    class Thread(val chatId: Long, val threadId: Long)

    suspend fun thread(client: TdlClient, chatId: Long, messageId: Long): Thread? =
        client.getMessageThread(chatId, messageId).getValueOrNull()?.let { Thread(it.chatId, it.messageThreadId) }

    suspend fun count(client: TdlClient, chatId: Long, messageId: Long): Int =
        client.getMessage(chatId, messageId).getValueOrNull()?.interactionInfo?.replyInfo?.replyCount ?: 0

    /** Both the post's chat and the thread's chat must pass the kids lock. */
    fun allowed(allowed: Set<Long>?, postChatId: Long, threadChatId: Long): Boolean =
        KidsLock.allows(allowed, postChatId) && KidsLock.allows(allowed, threadChatId)

    suspend fun page(client: TdlClient, chatId: Long, messageId: Long, threadChatId: Long, next: Long): VideoPage? {
        val messages = client.getMessageThreadHistory(chatId, messageId, next, 0, PAGE).value().messages
        val items = messages.filterNotNull().mapNotNull { MediaMapper.videoOf(it) }
        return VideoPage(items, messages.lastOrNull()?.id ?: 0, messages.isEmpty())
    }

    private const val PAGE = 50
}

/** What plays next, in order. */
object PlayQueue {
    private val queue = MutableStateFlow<List<MediaItem>>(emptyList())
    val items: StateFlow<List<MediaItem>> = queue.asStateFlow()

    fun set(items: List<MediaItem>) {
        queue.value = items
    }
}

/** The videos last listed per chat, to find a video's other copies and episodes. */
object SiblingVideos {
    private const val CHATS = 64
    private val byChat = LinkedHashMap<Long, List<MediaItem>>()

    @Synchronized
    fun note(chatId: Long, items: List<MediaItem>) {
        byChat.remove(chatId)
        byChat[chatId] = items
        while (byChat.size > CHATS) byChat.remove(byChat.keys.first())
    }

    /** The other videos of [item]'s chat with the same parsed title. */
    @Synchronized
    fun sameTitle(item: MediaItem): List<MediaItem> {
        val title = MediaName.parse(item.nameForParsing, item.caption).title.lowercase()
        return byChat[item.chatId].orEmpty().filter { it.id != item.id && MediaName.parse(it.nameForParsing, it.caption).title.lowercase() == title }
    }
}

internal val videoFilter: SearchMessagesFilter get() = SearchMessagesFilterVideo()
