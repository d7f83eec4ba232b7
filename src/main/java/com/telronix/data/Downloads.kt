package com.telronix.data

import com.telronix.platform.Background
import com.telronix.platform.Logger
import dev.g000sha256.tdl.TdlClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Videos kept to watch without a connection: TDLib fetches each file into the data folder (its
 * files directory) and the list of them is kept in `downloads.json` there.
 */
object OfflineDownloads {
    /** How far a running download is. */
    data class Progress(val downloaded: Long, val total: Long) {
        val fraction: Float get() = if (total <= 0L) 0f else (downloaded.toFloat() / total).coerceIn(0f, 1f)
    }

    /** One kept video, with what its [item] needs to play, list and save as the same video; [path] is empty until its file is complete. */
    data class Kept(
        val chatId: Long, val messageId: Long, val fileId: Int, val title: String, val bytes: Long, val path: String = "",
        val fileName: String = "", val durationSec: Int = 0, val caption: String? = null,
    ) {
        val done: Boolean get() = path.isNotEmpty()

        /** The video as the player and a new start take it. */
        val item: MediaItem get() = MediaItem(
            "$chatId:$messageId", chatId, messageId, title, fileName, caption, sizeBytes = bytes, durationSec = durationSec, fileId = fileId,
        )
    }

    private val file: File get() = File(DataHome.dir, "downloads.json")
    private val running = MutableStateFlow<Map<Int, Progress>>(emptyMap())
    private val keptState = MutableStateFlow(load())
    private val jobs = ConcurrentHashMap<Int, Job>()

    /** Downloads under way, by file id. */
    val active: StateFlow<Map<Int, Progress>> = running.asStateFlow()

    /** Every kept video, newest first. */
    val kept: StateFlow<List<Kept>> = keptState.asStateFlow()

    /** The complete file kept for [fileId], or null. */
    fun pathOf(fileId: Int): File? = keptState.value.firstOrNull { it.fileId == fileId && it.done }?.let { File(it.path) }?.takeIf { it.isFile }

    fun isKept(fileId: Int): Boolean = keptState.value.any { it.fileId == fileId }

    /** Starts keeping [item] (again, when an earlier fetch stopped). */
    fun start(item: MediaItem) {
        if (item.fileId == 0 || jobs.containsKey(item.fileId) || pathOf(item.fileId) != null) return
        val kept = Kept(item.chatId, item.messageId, item.fileId, item.title, item.sizeBytes, "", item.fileName, item.durationSec, item.caption)
        change { all -> listOf(kept) + all.filterNot { it.fileId == item.fileId } }
        running.value += item.fileId to Progress(0, item.sizeBytes)
        jobs[item.fileId] = Background.scope.launch {
            try {
                val client = Td.awaitConnectedSessionOrNull()?.client ?: return@launch
                val path = fetch(client, item.fileId, item.sizeBytes)
                if (path != null) change { all -> all.map { if (it.fileId == item.fileId) it.copy(path = path) else it } }
            } finally {
                jobs.remove(item.fileId)
                running.value -= item.fileId
            }
        }
    }

    /** Stops [fileId]'s download and forgets it, its partial file too. */
    fun cancel(fileId: Int) {
        jobs.remove(fileId)?.cancel()
        running.value -= fileId
        Background.scope.launch { remove(fileId) }
    }

    /** Deletes [fileId]'s file and forgets it; returns the bytes freed. */
    suspend fun remove(fileId: Int): Long {
        val kept = keptState.value.firstOrNull { it.fileId == fileId }
        val bytes = kept?.path?.let { File(it).length() } ?: 0L
        Td.awaitConnectedSessionOrNull()?.client?.let { client ->
            client.cancelDownloadFile(fileId, false)
            client.deleteFile(fileId)
        }
        kept?.path?.takeIf(String::isNotEmpty)?.let { File(it).delete() }
        change { all -> all.filterNot { it.fileId == fileId } }
        return bytes
    }

    /** Fetches [fileId] through TDLib, telling [active] its progress; the local path, or null when refused. */
    private suspend fun fetch(client: TdlClient, fileId: Int, total: Long): String? = coroutineScope {
        fun note(f: dev.g000sha256.tdl.dto.File) {
            if (fileId in running.value) running.value += fileId to Progress(f.local.downloadedSize, f.expectedSize.takeIf { it > 0 } ?: total)
        }
        // Listening before asking, so no update is missed.
        val done = async(start = CoroutineStart.UNDISPATCHED) {
            client.fileUpdates.filter { it.file.id == fileId }.onEach { note(it.file) }
                .first { it.file.local.isDownloadingCompleted || !it.file.local.isDownloadingActive }.file.takeIf { it.local.isDownloadingCompleted }
        }
        val reply = client.downloadFile(fileId, 1, 0L, 0L, false).getValueOrNull()
        when {
            reply == null -> null.also { done.cancel() }
            reply.local.isDownloadingCompleted -> reply.also { done.cancel() }
            else -> reply.also(::note).let { done.await() }
        }?.local?.path?.takeIf(String::isNotEmpty)
    }

    @Synchronized
    private fun change(how: (List<Kept>) -> List<Kept>) {
        keptState.value = how(keptState.value)
        runCatching {
            file.writeText(JsonArray(keptState.value.map { k ->
                JsonObject(mapOf(
                    "chatId" to JsonPrimitive(k.chatId), "messageId" to JsonPrimitive(k.messageId), "fileId" to JsonPrimitive(k.fileId),
                    "title" to JsonPrimitive(k.title), "bytes" to JsonPrimitive(k.bytes), "path" to JsonPrimitive(k.path),
                    "fileName" to JsonPrimitive(k.fileName), "durationSec" to JsonPrimitive(k.durationSec), "caption" to JsonPrimitive(k.caption),
                ))
            }).toString())
        }.onFailure { Logger.i("OfflineDownloads", "not saved: ${it.message}") }
    }

    private fun load(): List<Kept> = runCatching {
        if (!file.isFile) return emptyList()
        Json.parseToJsonElement(file.readText()).jsonArray.map { e ->
            val o = e.jsonObject
            fun text(key: String) = (o[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
            fun long(key: String) = (o[key] as? JsonPrimitive)?.longOrNull ?: 0L
            Kept(
                long("chatId"), long("messageId"), (o["fileId"] as? JsonPrimitive)?.intOrNull ?: 0, text("title"), long("bytes"), text("path"),
                text("fileName"), long("durationSec").toInt(), (o["caption"] as? JsonPrimitive)?.contentOrNull,
            )
        }
    }.getOrElse {
        Logger.i("OfflineDownloads", "unreadable: ${it.message}")
        emptyList()
    }
}
