/*
 * Checks what WatchedStore keeps while a video plays, and which item UpNext chooses after and
 * before the one playing. Each store test writes to its own temporary history file, so runs share
 * no state. The UpNext tests build a Series from episodes given out of order and check that
 * neighbours follow season and episode numbers. They also check that a queue, when given, decides
 * before the show does.
 */
package com.telronix.data

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the player: what a point kept means, what plays at a video's end, and what the cast remote's previous plays. */
class PlayerRulesTest {
    private fun item(n: Int, name: String = "clip $n.mp4") = MediaItem("1:$n", 1, n.toLong(), name.substringBeforeLast('.'), fileName = name)

    @Test
    fun aPointPartWayIsKeptNearTheEndItCountsAsWatchedAndAtTheStartNothingIsKept() = runBlocking {
        val store = WatchedStore(File(Files.createTempDirectory("telronix").toFile(), "history.json"))
        // A point at 0 ms keeps nothing, so nothing is listed to resume.
        store.savePoint(item(1), 0, 60_000)
        assertTrue(store.resume.first().isEmpty())
        store.savePoint(item(1), 20_000, 60_000)
        store.savePoint(item(1), 30_000, 60_000)
        // A later point replaces an earlier one, and the video is listed to resume once.
        assertEquals(WatchPoint(30_000, 60_000), store.pointOf(item(1)))
        assertEquals(1, store.resume.first().size)
        store.savePoint(item(1), 58_000, 60_000)
        // 58 of 60 seconds is near the end, so the point is dropped and the video counts as
        // watched, titled by its file name.
        assertNull(store.pointOf(item(1)))
        assertEquals(listOf("clip 1.mp4"), store.watched.first().map { it.title })
    }

    @Test
    fun anUnreadableHistoryIsKeptAsideBeforeTheNextChangeReplacesIt() = runBlocking {
        // The file holds cut-off JSON that can't be parsed.
        val file = File(Files.createTempDirectory("telronix").toFile(), "history.json").apply { writeText("{\"watched\":[{\"chat\":1,") }
        WatchedStore(file).savePoint(item(1), 20_000, 60_000)
        // The unreadable text is copied intact to history.json.bad before the first save replaces
        // the file.
        assertEquals("{\"watched\":[{\"chat\":1,", File(file.path + ".bad").readText())
    }

    @Test
    fun theQueueGoesOnInOrderAndAShowsNextEpisodeOnlyWithAutoplay() {
        val e1 = item(1, "Show S01E01.mkv")
        val e2 = item(2, "Show S01E02.mkv")
        val s2 = item(3, "Show S02E01.mkv")
        val series = Series.of("1:show", listOf(s2, e2, e1))
        // The series is given newest first, yet next follows episode order and then crosses into
        // season 2.
        assertEquals(e2.id, UpNext.nextEpisode(series, e1)?.item?.id)
        assertEquals(s2.id, UpNext.nextEpisode(series, e2)?.item?.id)
        // The last episode has no next.
        assertNull(UpNext.nextEpisode(series, s2))
        assertEquals(e2.id, UpNext.after(e1, emptyList(), e2, autoplay = true)?.id)
        // Without a queue the show's next plays only with autoplay on.
        assertNull(UpNext.after(e1, emptyList(), e2, autoplay = false))
        // A queued item goes on to the next in the queue, whatever the show's next is.
        val queue = listOf(item(7), item(8), item(9))
        // 8 is in the queue, so 9 follows even with autoplay off.
        assertEquals("1:9", UpNext.after(item(8), queue, e2, autoplay = false)?.id)
        // The last queue item ends play even with autoplay on.
        assertNull(UpNext.after(item(9), queue, e2, autoplay = true))
    }

    @Test
    fun theCastRemotesPreviousIsTheOneBeforeInTheQueueElseTheShowsEpisodeBefore() {
        val e1 = item(1, "Show S01E01.mkv")
        val e2 = item(2, "Show S01E02.mkv")
        val series = Series.of("1:show", listOf(e2, e1))
        assertEquals(e1.id, UpNext.previousEpisode(series, e2)?.item?.id)
        assertNull(UpNext.previousEpisode(series, e1))
        // With no queue, previous is the show's episode before.
        assertEquals(e1.id, UpNext.before(e2, emptyList(), e1)?.id)
        val queue = listOf(item(7), item(8))
        assertEquals("1:7", UpNext.before(item(8), queue, e1)?.id)
        // The first queue item has no previous, even though the show has one.
        assertNull(UpNext.before(item(7), queue, e1))
    }
}
