/*
 * Checks QueryCache's ages and what MediaName reads out of a file name or caption. The cache reads
 * time from a clock lambda over the test's own now variable, so moving now ages entries without
 * waiting.
 */
package com.telronix.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The query cache's ages, and what a video's name says. */
class MediaRulesTest {
    @Test
    fun keptAnswersGoStaleThenExpire() {
        var now = 0L
        // Entries are fresh for 100 ms by this cache's clock.
        val cache = QueryCache(freshMs = 100, clock = { now })
        val key = QueryKey.CommentCount(1, 2)
        cache.put(key, 5)
        assertFalse(cache.peek(key, 1_000)!!.stale)
        now = 500
        // At 500 the entry is past 100 ms but within the 1_000 passed to peek, so it comes back
        // marked stale.
        assertTrue(cache.peek(key, 1_000)!!.stale)
        now = 2_000
        // At 2_000 it is past that limit and peek returns null.
        assertNull(cache.peek(key, 1_000))
        cache.update(key) { it + 1 }
        // update still finds the entry peek refused, so it held 5 and now holds 6.
        assertEquals(6, cache.data(key))
        cache.remove { it == key }
        assertNull(cache.data(key))
    }

    @Test
    fun namesGiveTitleYearAndEpisode() {
        // Dots become spaces, and the year is lifted out, while 1080p stays out of the title.
        assertEquals(ParsedName("The Film", year = 2019), MediaName.parse("The.Film.2019.1080p.mkv", null))
        assertEquals(ParsedName("Show", season = 1, episode = 2), MediaName.parse("Show.S01E02.mp4", null))
        // An empty file name falls back to the caption's first line.
        assertEquals("Caption title", MediaName.parse("", "Caption title\nmore").title)
        assertTrue(SizeFilter.matches(5, 0, 0))
        // Zeros in both bounds let size 5 through; 10 in the second place rejects it.
        assertFalse(SizeFilter.matches(5, 10, 0))
    }
}
