/*
 * Keeps the viewing history as one immutable snapshot in a StateFlow, loaded once from the JSON
 * file when the store is built and written back whole after each edit. Every mutation goes through
 * change, which applies a pure edit to the current snapshot under a lock on the store and then
 * saves it. Readers watch the three lists as flows mapped from that snapshot, or read a resume
 * point directly. An edit replaces a matching entry by filtering it out and appending the new one,
 * so the newest record sits last.
 */
package com.telronix.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** What was watched, where a video stopped, and what is saved for later; kept in `history.json` in the data folder. */
class WatchedStore(private val file: File = File(DataHome.dir, "history.json")) {
    /**
     * The whole history in one value; the empty defaults are what a missing or unreadable file
     * yields.
     */
    private data class History(
        val watched: List<WatchedRecord> = emptyList(),
        val resume: List<ResumeRecord> = emptyList(),
        val later: List<WatchLaterRecord> = emptyList(),
    )

    /**
     * The file is read on the thread that builds the store, before any flow is collected.
     */
    private val history = MutableStateFlow(load())

    val watched: Flow<List<WatchedRecord>> = history.map { it.watched }
    val resume: Flow<List<ResumeRecord>> = history.map { it.resume }

    /** The videos and shows saved to watch later. */
    inner class WatchLater {
        val records: Flow<List<WatchLaterRecord>> = history.map { it.later }

        /** Ids of the shows on the list ([WatchLaterRecord.showId]). */
        val showIds: Flow<Set<String>> = history.map { all -> all.later.mapNotNull { r -> r.show?.let { WatchLaterRecord.showId(r.chatId, it) } }.toSet() }

        /**
         * sameAs decides what is replaced: an existing show entry goes when the new record names
         * the same show in the same chat, and an existing single video goes when the message id
         * matches.
         */
        suspend fun add(record: WatchLaterRecord) = change { it.copy(later = it.later.filterNot { r -> r.sameAs(record) } + record) }

        /**
         * Only single-video entries are removed here; a show entry with the same chat and message
         * stays.
         */
        suspend fun remove(chatId: Long, messageId: Long) = change { it.copy(later = it.later.filterNot { r -> r.show == null && r.chatId == chatId && r.messageId == messageId }) }

        suspend fun removeShow(chatId: Long, seriesKey: String) = change { it.copy(later = it.later.filterNot { r -> r.chatId == chatId && r.show == seriesKey }) }
    }

    val watchLater = WatchLater()

    /** Marks [item] watched to its end; its resume point goes. */
    suspend fun markWatched(item: MediaItem, at: Long = System.currentTimeMillis()) = change { h ->
        h.copy(
            watched = h.watched.filterNot { it.chatId == item.chatId && it.messageId == item.messageId } + WatchedRecord(item.chatId, item.messageId, item.nameForParsing, at),
            resume = h.resume.filterNot { it.chatId == item.chatId && it.messageId == item.messageId },
        )
    }

    /** Keeps where [item] stopped; played nearly to its end ([Watching.counts]) it is marked watched instead, and a point at its start keeps nothing. */
    suspend fun savePoint(item: MediaItem, positionMs: Long, durationMs: Long, at: Long = System.currentTimeMillis()) = when {
        // The near-end check comes first, so a finishing position marks the item watched and also
        // drops its resume point.
        Watching.counts(false, WatchPoint(positionMs, durationMs)) -> markWatched(item, at)
        // A position of zero or below changes nothing, and any earlier resume point is left as it
        // was.
        positionMs <= 0L -> Unit
        else -> change { h ->
            h.copy(resume = h.resume.filterNot { it.chatId == item.chatId && it.messageId == item.messageId } + ResumeRecord(item.chatId, item.messageId, item.nameForParsing, positionMs, durationMs, at))
        }
    }

    suspend fun markUnwatched(item: MediaItem) = change { h -> h.copy(watched = h.watched.filterNot { it.chatId == item.chatId && it.messageId == item.messageId }) }

    /** Where [item] stopped, or null when it was never started or was finished. */
    fun pointOf(item: MediaItem): WatchPoint? =
        history.value.resume.firstOrNull { it.chatId == item.chatId && it.messageId == item.messageId }?.let { WatchPoint(it.positionMs, it.durationMs) }

    private fun WatchLaterRecord.sameAs(other: WatchLaterRecord) =
        chatId == other.chatId && if (show != null) show == other.show else messageId == other.messageId

    /**
     * Runs on the IO dispatcher because every edit ends in a file write.
     */
    private suspend fun change(edit: (History) -> History) = withContext(Dispatchers.IO) {
        // Without the lock, two edits could read the same snapshot and one would be lost; saving
        // under it keeps the file in the same order as the state.
        synchronized(this@WatchedStore) {
            history.value = edit(history.value)
            save(history.value)
        }
    }

    private fun save(h: History) {
        // The extras are added after the shared keys; where a key repeats, the extra's value wins.
        fun record(chatId: Long, messageId: Long, title: String, at: Long, more: Map<String, JsonPrimitive> = emptyMap()) = JsonObject(
            mapOf("chat" to JsonPrimitive(chatId), "message" to JsonPrimitive(messageId), "title" to JsonPrimitive(title), "at" to JsonPrimitive(at)) + more,
        )
        val json = JsonObject(mapOf(
            "watched" to JsonArray(h.watched.map { record(it.chatId, it.messageId, it.title, it.at) }),
            "resume" to JsonArray(h.resume.map { record(it.chatId, it.messageId, it.title, it.at, mapOf("position" to JsonPrimitive(it.positionMs), "duration" to JsonPrimitive(it.durationMs))) }),
            "later" to JsonArray(h.later.map { record(it.chatId, it.messageId, it.title, it.at, it.show?.let { s -> mapOf("show" to JsonPrimitive(s)) }.orEmpty()) }),
        ))
        // Creates the data folder on the first save, when it does not exist yet.
        file.parentFile?.mkdirs()
        // The file is rewritten whole each time, not appended to.
        file.writeText(json.toString())
    }

    private fun load(): History = runCatching {
        // With no file there is nothing to keep aside, so an empty history comes back directly.
        if (!file.isFile) return History()
        val root = Json.parseToJsonElement(file.readText()).jsonObject
        fun list(key: String) = root[key]?.jsonArray.orEmpty().map { it.jsonObject }
        // An absent or non-numeric field reads as 0.
        fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L
        // Null for an absent key or a JSON null; a later record with no show is a single video.
        fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
        History(
            list("watched").map { WatchedRecord(it.long("chat"), it.long("message"), it.text("title").orEmpty(), it.long("at")) },
            list("resume").map { ResumeRecord(it.long("chat"), it.long("message"), it.text("title").orEmpty(), it.long("position"), it.long("duration"), it.long("at")) },
            list("later").map { WatchLaterRecord(it.long("chat"), it.long("message"), it.text("title").orEmpty(), it.long("at"), it.text("show")) },
        )
    }.getOrElse {
        // An unreadable file is kept aside, so the next save does not replace the only copy of its records.
        runCatching { file.copyTo(File(file.path + ".bad"), overwrite = true) }
        // After the copy, the store starts empty, and its next save overwrites the original file.
        History()
    }
}
