package com.telronix.data

import com.telronix.i18n.L
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** How the disk is shared: the app's parts, other apps and what is free. */
object StorageChart {
    enum class Part { Downloads, Unfinished, Recent, Unmatched, Pictures, OtherApps, Free }

    /** The app's bytes by part, and the disk's free and total bytes (0 when unknown). */
    data class Figures(val app: Long, val deviceFree: Long, val deviceTotal: Long, val parts: Map<Part, Long> = emptyMap()) {
        /** What the ring stands for: the disk, else the app alone. */
        val whole: Long get() = if (deviceTotal > 0L) deviceTotal else app
    }

    /** One arc of the ring, in degrees from its top. */
    data class Slice(val part: Part, val startDeg: Float, val sweepDeg: Float)

    /** The figures for [sections] (the app's files by group) on [disk]. */
    fun of(sections: List<FreeUpReview.Section>, disk: DiskInfo): Figures {
        val parts = sections.groupBy { it.group.part }.mapValues { (_, s) -> s.sumOf { it.totalBytes } }
        return Figures(parts.values.sum(), disk.freeBytes, disk.totalBytes, parts)
    }

    /** The ring's arcs: each part by its share of [Figures.whole], empty parts left out. */
    fun slices(figures: Figures): List<Slice> {
        val whole = figures.whole.takeIf { it > 0L } ?: return emptyList()
        val others = if (figures.deviceTotal > 0L) (figures.deviceTotal - figures.deviceFree - figures.app).coerceAtLeast(0L) else 0L
        val sizes = Part.entries.map { part ->
            part to when (part) {
                Part.OtherApps -> others
                Part.Free -> if (figures.deviceTotal > 0L) figures.deviceFree else 0L
                else -> figures.parts[part] ?: 0L
            }
        }.filter { it.second > 0L }
        var start = 0f
        return sizes.map { (part, bytes) ->
            val sweep = 360f * bytes / whole
            Slice(part, start, sweep).also { start += sweep }
        }
    }
}

/** Choosing what to remove from the data folder to free space, and removing it. */
object FreeUpReview {
    enum class Group(val part: StorageChart.Part) {
        Downloads(StorageChart.Part.Downloads), Unfinished(StorageChart.Part.Unfinished), Recent(StorageChart.Part.Recent),
        Unmatched(StorageChart.Part.Unmatched), Pictures(StorageChart.Part.Pictures),
    }

    /** A removable thing: a kept download ([fileId]) or a file TDLib keeps for itself. */
    data class Item(val key: String, val name: String, val bytes: Long, val fileId: Int = 0, val file: File? = null)

    /** One group of [items]; [protectedCount] things in it stay (a download still running). */
    data class Section(val group: Group, val title: String, val items: List<Item>, val protectedCount: Int = 0) {
        val totalBytes: Long get() = items.sumOf { it.bytes }
        val tickable: Boolean get() = items.isNotEmpty()
    }

    /** The ids ([id]) of the picked items. */
    data class Picks(val ids: Set<String>)

    data class Outcome(val freed: Long, val skipped: Int)

    fun id(group: Group, key: String): String = "${group.name}:$key"

    private fun ids(section: Section): Set<String> = section.items.map { id(section.group, it.key) }.toSet()

    /** The groups worth showing: with something in them or kept back. */
    fun shown(sections: List<Section>): List<Section> = sections.filter { it.items.isNotEmpty() || it.protectedCount > 0 }

    /** Everything but the downloads is picked at first: those the user chose to keep. */
    fun initial(sections: List<Section>): Picks = Picks(sections.filter { it.group != Group.Downloads }.flatMap(::ids).toSet())

    /** [picks] over newly measured sections: what is still there stays picked, and a wholly picked group takes its new items. */
    fun carry(picks: Picks, before: List<Section>, after: List<Section>): Picks {
        val whole = before.filter { it.tickable && picked(picks, it) }.map { it.group }.toSet()
        return Picks(after.flatMap { s -> if (s.group in whole) ids(s) else ids(s).filter { it in picks.ids } }.toSet())
    }

    fun picked(picks: Picks, section: Section): Boolean = section.tickable && picks.ids.containsAll(ids(section))

    fun toggle(picks: Picks, section: Section): Picks = Picks(if (picked(picks, section)) picks.ids - ids(section) else picks.ids + ids(section))

    fun bytes(picks: Picks, sections: List<Section>): Long =
        sections.sumOf { s -> s.items.filter { id(s.group, it.key) in picks.ids }.sumOf { it.bytes } }

    /** The picked downloads, which the user is asked about first. */
    fun downloadsPicked(picks: Picks, sections: List<Section>): List<Item> =
        sections.filter { it.group == Group.Downloads }.flatMap { s -> s.items.filter { id(s.group, it.key) in picks.ids } }

    fun nothingToFree(sections: List<Section>): Boolean = sections.all { it.totalBytes <= 0L }

    /**
     * The data folder's removable things: the complete [kept] downloads (those [running] stay), and
     * the videos and pictures TDLib keeps in [files] (its files directory) beside them.
     */
    fun measure(files: File, kept: List<OfflineDownloads.Kept>, running: Set<Int>): List<Section> {
        val keptPaths = kept.map { File(it.path).absoluteFile }.toSet()
        fun loose(vararg dirs: String) = dirs.flatMap { d -> File(files, d).listFiles()?.filter { it.isFile && it.absoluteFile !in keptPaths }.orEmpty() }
            .map { Item(it.name, it.name, it.length(), file = it) }
        val downloads = kept.filter { it.done && it.fileId !in running }.map { Item(it.fileId.toString(), it.title, File(it.path).length(), it.fileId) }
        val recent = loose("videos", "documents", "music", "animations", "video_notes", "voice")
        return listOf(
            Section(Group.Downloads, L.downloadsReviewGroupDownloads(downloads.size), downloads, running.size),
            Section(Group.Recent, L.downloadsReviewGroupRecent(recent.size), recent),
            Section(Group.Pictures, L.downloadsReviewGroupPictures, loose("thumbnails", "photos", "profile_photos", "stickers")),
        )
    }

    /** Removes what [picks] names; an item that won't go is counted as skipped. */
    suspend fun free(picks: Picks, sections: List<Section>): Outcome {
        var freed = 0L
        var skipped = 0
        for (s in sections) for (item in s.items.filter { id(s.group, it.key) in picks.ids }) {
            val file = item.file
            when {
                item.fileId != 0 -> freed += OfflineDownloads.remove(item.fileId)
                file != null && withContext(Dispatchers.IO) { file.delete() } -> freed += item.bytes
                else -> skipped++
            }
        }
        return Outcome(freed, skipped)
    }
}

/** Copying videos to a folder the user names. */
object FolderCopy {
    /** What a copy of [items] to [folder] would take: all of them [fits], else the [fitting] first ones. */
    class Plan<T>(
        val items: List<T>,
        val fitting: List<T>,
        val fits: Boolean,
        val folder: String,
        val summary: String,
        val spaceLine: String,
        val fittingBytes: Long,
        val skippedLines: List<String>,
    )

    /** How far a copy is: [overall] from 0 to 1. */
    class Progress(val line: String, val title: String, val overall: Float, val bytesLine: String?)

    /** [done]: the files of the copy that were saved whole. */
    class Outcome(val headline: String, val lines: List<String>, val done: Set<File>)

    /** The plan for [items] whose files [fileOf] gives (null when not on the device) into [folder] with [free] bytes. */
    fun <T> plan(items: List<T>, folder: File, free: Long, fileOf: (T) -> File?, nameOf: (T) -> String): Plan<T> {
        val f = L.formatter
        val (there, missing) = items.partition { fileOf(it)?.isFile == true }
        var room = free
        val fitting = there.takeWhile { (fileOf(it)!!.length() <= room).also { ok -> if (ok) room -= fileOf(it)!!.length() } }
        val need = there.sumOf { fileOf(it)!!.length() }
        return Plan(
            items = there,
            fitting = fitting,
            fits = need <= free,
            folder = folder.path,
            summary = L.downloadsSaveToFolderConfirmSummary(there.size, f.bytes(need)),
            spaceLine = L.downloadsSaveToFolderSpace(f.bytes(need), f.bytes(free)),
            fittingBytes = fitting.sumOf { fileOf(it)!!.length() },
            skippedLines = missing.map { L.downloadsSaveToFolderMissing(nameOf(it)) },
        )
    }

    /** Copies each (name, file) of [files] into [folder] (a taken name gets a number), telling [report] how far it is. */
    suspend fun copy(files: List<Pair<String, File>>, folder: File, report: (Progress) -> Unit): Outcome = withContext(Dispatchers.IO) {
        val f = L.formatter
        val total = files.sumOf { it.second.length() }.coerceAtLeast(1L)
        var copied = 0L
        val failed = mutableListOf<String>()
        val done = mutableSetOf<File>()
        folder.mkdirs()
        files.forEachIndexed { index, (name, file) ->
            val line = L.downloadsSaveToFolderCopying(index + 1, files.size)
            // Saved under the video's name, with the kept file's extension.
            val target = freeName(folder, name + file.extension.let { if (it.isEmpty() || name.endsWith(".$it")) "" else ".$it" })
            try {
                file.inputStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(1 shl 16)
                        while (true) {
                            ensureActive()
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            copied += n
                            report(Progress(line, name, copied.toFloat() / total, L.commonOfTotal(f.bytes(copied), f.bytes(total))))
                        }
                    }
                }
                done += file
            } catch (e: IOException) {
                target.delete()
                failed += L.downloadsSaveToFolderFailed(name, e.message.orEmpty())
            } catch (c: CancellationException) {
                target.delete()
                throw c
            }
        }
        val saved = files.size - failed.size
        Outcome(L.downloadsSaveToFolderSaved(saved), failed + L.downloadsSaveToFolderWhere(folder.path), done)
    }

    private fun freeName(folder: File, name: String): File {
        var n = 1
        var target = File(folder, name)
        while (target.exists()) target = File(folder, "${name.substringBeforeLast('.')} (${++n})" + name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" })
        return target
    }
}
