/*
 * Checks how the feed pulls pages from several chats and keeps the merged list in date order. Each
 * FeedLane tracks one chat's paging. advance folds a fetched page into its lane, next chooses the
 * lane to fetch from, and horizon gives the oldest date that every unfinished lane has already
 * reached. settled releases only the items at or above that date, so a later page can never have
 * to be slotted in above videos already shown.
 */
package com.telronix.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Merging several chats' pages into one feed by date. */
class FeedRulesTest {
    /**
     * The date doubles as message id and as the id suffix, so ids stay unique per chat.
     */
    private fun item(chat: Long, date: Int) = MediaItem("$chat:$date", chat, date.toLong(), "v$date", date = date)

    @Test
    fun lanesAdvanceAndTheHorizonKeepsTheFeedInOrder() {
        var lanes = listOf(FeedLane(1), FeedLane(2))
        // Lanes that have fetched nothing have no horizon, and next starts with the first lane.
        assertNull(FeedMerge.horizon(lanes))
        assertEquals(1L, FeedMerge.next(lanes)!!.chatId)
        lanes = FeedMerge.advance(lanes, 1, MediaPage(listOf(item(1, 100), item(1, 90)), MediaCursors(90), false))
        lanes = FeedMerge.advance(lanes, 2, MediaPage(listOf(item(2, 95), item(2, 50)), MediaCursors(50), false))
        // Lane 1 has reached 90 and lane 2 has reached 50; the horizon is the newer of the two,
        // 90.
        assertEquals(90, FeedMerge.horizon(lanes))
        // Chat 2 may still hold videos between 90 and 50, so nothing older than 90 is settled.
        val all = listOf(item(1, 100), item(1, 90), item(2, 95), item(2, 50))
        assertEquals(listOf(100, 95, 90), FeedMerge.settled(all, lanes).map { it.date })
        // Lane 1 is fetched next, since its last page stopped at the newer date.
        assertEquals(1L, FeedMerge.next(lanes)!!.chatId)
        lanes = FeedMerge.advance(lanes, 1, MediaPage(emptyList(), MediaCursors(0, allDone = true), true))
        // A finished lane no longer holds the horizon back, so it drops to lane 2's 50.
        assertEquals(50, FeedMerge.horizon(lanes))
        lanes = FeedMerge.advance(lanes, 2, MediaPage(emptyList(), MediaCursors(0, allDone = true), true))
        assertTrue(lanes.all { it.done })
        assertEquals(4, FeedMerge.settled(all, lanes).size)
        // Once every lane is done, all four items settle and there is no lane left to fetch.
        assertNull(FeedMerge.next(lanes))
    }
}
