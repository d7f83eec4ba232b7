package com.telronix.ui.browse

import com.telronix.data.ChatRepository
import com.telronix.data.ChatSummary
import com.telronix.data.FeedLane
import com.telronix.data.LocalFileAvailability
import com.telronix.data.MediaCursors
import com.telronix.data.MediaItem
import com.telronix.data.MediaPage
import com.telronix.data.Td
import com.telronix.data.VideoChange
import com.telronix.data.batched
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.map

/**
 * The TDLib-backed [HomeSource]. Each method waits for an authorized
 * session through [Td] and forwards to a [ChatRepository] built on that
 * session's client, so every call uses the session current at that moment.
 * Nothing here adds timeouts, retries or error recovery.
 */
object TdHomeSource : HomeSource {
  /**
   * Returns only the first 20 items and, unlike chatMediaRead, no lane to continue from.
   */
  override suspend fun chatMedia(chatId: Long): List<MediaItem> {
    val repo = repository()
    return repo.mediaPage(chatId, limit = 20).items
  }

  override suspend fun chatMediaPage(chatId: Long): Pair<List<MediaItem>, Boolean> {
    val (items, lane) = chatMediaRead(chatId)
    // A chat without a lane yet reads as not done.
    return items to (lane?.done ?: false)
  }

  override suspend fun chatMediaRead(chatId: Long): Pair<List<MediaItem>, FeedLane> {
    val repo = repository()
    return HomeReads.read(chatId) { repo.mediaPage(chatId, it, limit = 20) }
  }

  // Continues a lane from the given cursors, a larger page at a time.
  override suspend fun chatMediaFrom(
    chatId: Long,
    cursors: MediaCursors?,
  ): MediaPage = repository().mediaPage(chatId, cursors ?: MediaCursors(), limit = MORE_PAGE)

  override suspend fun recentMedia(): List<MediaItem> = repository().recentMedia()

  override suspend fun mediaItem(chatId: Long, messageId: Long): MediaItem? =
    repository().mediaItem(chatId, messageId)

  /**
   * Only a complete local file counts; a partial download reads as false.
   */
  override suspend fun wholeOnDevice(item: MediaItem): Boolean =
    Td.localFileAvailability(item.fileId) == LocalFileAvailability.Complete

  /**
   * Caller ids keep their order, and the own id comes last unless already present; e.g. ids [5, 0,
   * 5] with own id 7 give [5, 7].
   */
  override suspend fun chatSummaries(ids: Collection<Long>): List<ChatSummary> {
    val repo = repository()
    // The own chat is always included; zero ids are skipped.
    val wanted = (ids + Td.myId()).filter { it != 0L }.distinct()
    // Each chunk is awaited before the next starts, so 40 ids run as 16, 16, then 8 concurrent
    // requests.
    return coroutineScope {
      // Fetched in parallel batches, keeping the order of `wanted`;
      // a summary that fails is left out.
      wanted.chunked(SUMMARY_CHUNK).flatMap { batchIds ->
        batchIds
          .map { id -> async { runCatching { repo.summary(id) }.getOrNull() } }
          .awaitAll()
          .filterNotNull()
      }
    }
  }

  /**
   * Each emission holds the distinct chat ids touched within one window, so many changes in one
   * chat yield a single id.
   */
  override fun changedChats(): Flow<Set<Long>> =
    Td.videoChanges
      // Removals caused by an edit are not reported as changes.
      .filterNot { it is VideoChange.Removed && it.byEdit }
      .batched(LIVE_WINDOW_MS)
      .map { batch -> batch.mapTo(HashSet()) { it.chatId } }

  override suspend fun follow(chatId: Long): AutoCloseable {
    // Waits for the session itself instead of building a repository.
    Td.awaitAuthorizedSession()
    return Td.watchChat(chatId)
  }

  private suspend fun repository(): ChatRepository {
    return ChatRepository(Td.awaitAuthorizedSession().client)
  }

  override suspend fun showMedia(chatId: Long, messageId: Long, query: String): List<MediaItem> {
    val repo = repository()
    // The anchor's topic bounds the read; 0 when it can't be read.
    val topic = runCatching { repo.topicOf(chatId, messageId) }.getOrDefault(0)
    return repo.mediaPage(chatId, query = query, limit = SHOW_PAGE, topic = topic).items
  }

  // Number of summaries requested at once.
  private const val SUMMARY_CHUNK = 16

  /** Page size for [showMedia]. */
  private const val SHOW_PAGE = 10

  // Window over which video changes are batched.
  private const val LIVE_WINDOW_MS = 3000L

  // Page size for [chatMediaFrom].
  private const val MORE_PAGE = 40
}
