/*
 * Checks the rules under the detail pages on small MediaItem lists built by one helper.
 * DetailBackStack is driven through open, push and back, and its entries, returnTo and top are
 * read after each step. Further checks read file facts from a release-style name, group copies by
 * file, and track a split title's parts. A three-episode series with one extra copy is used to
 * check the watch marks, which copy plays next, the new-episode count and the course progress.
 */
package com.telronix.data

import com.telronix.online.KnownMedia
import com.telronix.ui.browse.DetailBackStack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the detail pages: the back stack, copies and file facts, parts, and what a show's marks and picks choose. */
class DetailRulesTest {
    /**
     * Each item's id is "chat:n", its message id and date are n, and its title is the name without
     * its extension. file sets the unique id that groups copies, and height drives the quality
     * label.
     */
    private fun item(n: Int, name: String = "clip $n.mp4", chat: Long = 1, file: String = "", height: Int = 0) =
        MediaItem("$chat:$n", chat, n.toLong(), name.substringBeforeLast('.'), fileName = name, date = n, telegramFileUniqueId = file, height = height)

    @Test
    fun theBackStackBendsRoundAVideoAlreadyOpenAndKeepsItsLength() {
        // cap = 3 keeps at most three pages; the first argument gives each page's key.
        val stack = DetailBackStack<MediaItem>({ it }, cap = 3)
        stack.open(item(1))
        stack.push(item(2))
        stack.push(item(3))
        // Opening the first again steps back to it instead of adding a page.
        stack.push(item(1))
        // Pushing item 1 while 1, 2 and 3 are open cuts the stack back to the single entry for 1
        // instead of adding a fourth page.
        assertEquals(listOf("1:1"), stack.entries.map { it.page.id })
        // That entry keeps a returnTo pointing at "1:2".
        assertEquals("1:2", stack.entries.single().returnTo?.toId)
        (2..5).forEach { stack.push(item(it)) }
        // Pushing 2 through 5 onto [1] gives five pages, and the cap of three keeps only the
        // newest: 3, 4 and 5.
        assertEquals(listOf("1:3", "1:4", "1:5"), stack.entries.map { it.page.id })
        assertTrue(stack.back())
        assertEquals("1:4", stack.top?.page?.id)
        stack.back()
        // Backing from the last remaining page empties the stack and returns false.
        assertFalse(stack.back())
        assertNull(stack.top)
    }

    @Test
    fun copiesGroupByFileAndNamesTellQualitySoundLanguagesAndParts() {
        // Items 1 and 3 share file "a", so they form one group; groups keep the order in which
        // their first item appears.
        val files = VideoCopies.distinctFiles(listOf(item(1, file = "a"), item(2, file = "b"), item(3, file = "a")))
        assertEquals(listOf(listOf("1:1", "1:3"), listOf("1:2")), files.map { (_, group) -> group.map { it.id } })
        val facts = MediaFacts.read("Film.2019.2160p.HDR.x265.DTS-HD.5.1.ENG.RUS.BluRay.mkv", 0, 0)
        // 2160p reads as 4K, x265 as HEVC and BluRay as Blu-ray, and the ENG and RUS tags become
        // the two-letter codes en and ru.
        assertEquals(Facts("4K", "HEVC", "HDR", "Blu-ray", "DTS-HD 5.1", listOf("en", "ru")), facts)
        assertEquals("1080p", VideoCopies.qualityLabel(item(4, height = 1080)))
        val part = item(5, "Concert part 1 of 3.mkv")
        assertEquals("Part 1 of 3", SplitPieces.countLabel(part))
        // note records parts 1 and 3 of the same three-part name, so part 2 is reported missing.
        KnownMedia.note(listOf(part, item(6, "Concert part 3 of 3.mkv")))
        assertEquals("Missing parts: 2", SplitPieces.missingLine(part))
    }

    @Test
    fun marksPicksAndNewEpisodesFollowWhatWasWatched() {
        val e1 = item(1, "Show S01E01.mkv")
        val e2 = item(2, "Show S01E02.mkv", height = 720)
        val e2hd = item(12, "Show S01E02.1080p.mkv", height = 1080)
        // Episode 2 carries its 1080p copy in versions, so the series still holds three episodes.
        val series = Series.of("1:show", listOf(e1, e2.copy(versions = listOf(e2hd)), item(3, "Show S01E03.mkv")))
        val finished = { m: MediaItem -> m.id == e1.id }
        val marks = ShowMarks.choices(series, series.seasons.single(), { it.watched(finished) })
        // Only episode 1 is finished, so the watched choice carries 2, the episodes not yet
        // finished, and the unwatched choice carries 1.
        assertEquals(listOf(true to 2, false to 1), marks.map { it.watched to it.count })
        // A copy under way is played on; else one as high as the last played.
        val episode = series.episodes[1]
        // Only the 1080p copy has progress, 0.3, so it is the one picked.
        assertEquals(e2hd.id, SeriesShelf.pick(episode, finished, { if (it.id == e2hd.id) 0.3f else 0f }, null).id)
        // Nothing is under way, and the last played item is a 1080p copy with a different id, so
        // the copy of matching height is chosen.
        assertEquals(e2hd.id, SeriesShelf.pick(episode, finished, { 0f }, e2hd.copy(id = "x")).id)
        // With episode 1 finished and no points kept, episodes 2 and 3 count as new.
        assertEquals(2, NewEpisodes.inSeries(series, finished) { null })
        // 95 of 100 counts as watched, and 50 of 100 does not.
        assertTrue(Watching.counts(false, WatchPoint(95, 100)))
        assertFalse(Watching.counts(false, WatchPoint(50, 100)))
        // Lesson 1 (id "1:8") is finished, so the course is "Guitar" and the next code is "Lesson
        // 2", whatever the list order.
        val course = CourseProgress.of(listOf(item(7, "Guitar Lesson 2.mp4"), item(8, "Guitar Lesson 1.mp4")), { it.id == "1:8" }) { null }
        assertEquals("Guitar" to "Lesson 2", course.course to course.nextCode)
    }
}
