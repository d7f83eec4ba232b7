/*
 * Checks the pure rules behind picking chats, suggesting them, the first-run gate and the kids
 * lock, by feeding fixed inputs to each function and comparing plain results. Four chats, one of
 * them archived, feed every picker call through the rows helper. The helper gives each
 * ChatPicking.rows argument a neutral default, so each test changes only the inputs it is about.
 * No state carries from one assertion to the next.
 */
package com.telronix.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The picker's bands, totals and recommendations, the first-run gate and the kids lock. */
class ChatRulesTest {
    private val news = ChatSummary(1, "News", ChatKind.Channel)
    private val family = ChatSummary(2, "Family", ChatKind.Group)
    private val anna = ChatSummary(3, "Anna", ChatKind.Person)
    /**
     * The only archived chat: it lands in the Archived band and is the one row the Archived scope
     * keeps.
     */
    private val old = ChatSummary(4, "Old", ChatKind.Channel, archived = true)
    private val all = listOf(news, family, anna, old)

    /**
     * The second argument is an empty set in every call, and complete defaults to true, so a saved
     * id missing from all is reported as Gone unless a test says otherwise.
     */
    private fun rows(
        saved: List<AddedChat> = emptyList(),
        starred: Set<Long> = emptySet(),
        recommended: List<Long> = emptyList(),
        query: String = "",
        scope: ChatPicking.Scope = ChatPicking.Scope.All,
        complete: Boolean = true,
    ) = ChatPicking.rows(all, emptySet(), saved, starred, recommended, query, scope, complete)

    @Test
    fun rowsFallIntoBandsInOrder() {
        // Chat 9 is saved but absent from all, so Gone is the only band it can take; news is
        // recommended, anna starred and family saved.
        val rows = rows(saved = listOf(AddedChat(2, "Family"), AddedChat(9, "Left")), starred = setOf(3), recommended = listOf(1))
        // Bands run Saved, Recommended, Starred, Archived, then Gone, and each chat appears once,
        // in the first band that claims it.
        assertEquals(
            listOf(2L to ChatPicking.Band.Saved, 1L to ChatPicking.Band.Recommended, 3L to ChatPicking.Band.Starred,
                4L to ChatPicking.Band.Archived, 9L to ChatPicking.Band.Gone),
            rows.map { it.id to it.band },
        )
        // A gone pick can't be ticked.
        assertEquals(setOf(2L, 1L, 3L, 4L), ChatPicking.visible(rows))
    }

    @Test
    fun goneShowsOnlyOnceTheListIsWholeAndFiltersApply() {
        val saved = listOf(AddedChat(9, "Left"))
        // With complete false the list may still be partial, so a saved id missing from it is not
        // yet called gone.
        assertTrue(rows(saved = saved, complete = false).none { it.band == ChatPicking.Band.Gone })
        // Of the four titles only "Anna" contains "an" once lowercased.
        assertEquals(listOf(3L), rows(query = "an").map { it.id })
        assertEquals(listOf(2L), rows(scope = ChatPicking.Scope.Groups).map { it.id })
        // The Archived scope drops the gone pick too, even though the list is complete.
        assertEquals(listOf(4L), rows(saved = saved, scope = ChatPicking.Scope.Archived).map { it.id })
    }

    @Test
    fun theTotalIsWholeOnlyWhenEveryPickIsCounted() {
        val counted = mapOf(1L to ChatCount.Known(10), 2L to ChatCount.Unknown)
        // Both picks have an entry, so the total is whole although chat 2 is Unknown; only the
        // Known 10 adds to the sum.
        assertEquals(ChatPicking.Total(2, 2, true, 10), ChatPicking.total(setOf(1, 2), counted))
        // Pick 3 has no entry, so three are picked, two are counted and the total is not whole.
        assertEquals(ChatPicking.Total(3, 2, false, 10), ChatPicking.total(setOf(1, 2, 3), counted))
        assertEquals(setOf(1L), ChatPicking.toggle(setOf(1, 2), 2))
        // selectAll adds {1, 2} to {3}, and clear takes the same ids out again, leaving {3}.
        assertEquals(setOf(3L), ChatPicking.clear(ChatPicking.selectAll(setOf(3), setOf(1, 2)), setOf(1, 2)))
    }

    @Test
    fun recommendationsPreferChatsAboveTheBar() {
        // Pairs are id to count. 400 and 25 pass the bar while 4 does not, and the ids come out
        // highest count first: 2, then 1.
        val above = ChatSuggestions.recommend(listOf(1L to 25, 2L to 400, 3L to 4))
        assertEquals(listOf(2L, 1L), above.ids)
        assertFalse(above.belowBar)
        // With nothing above the bar, the below-bar chat with a count of 4 is used and belowBar is
        // set, while the chat with a count of 0 is dropped.
        val below = ChatSuggestions.recommend(listOf(1L to 0, 3L to 4))
        assertEquals(listOf(3L), below.ids)
        assertTrue(below.belowBar)
        // A null count means counting is still under way; 5000 reads as Many.
        assertEquals(ChatSuggestions.CountShape.Counting, ChatSuggestions.shape(null))
        assertEquals(ChatSuggestions.CountShape.Many, ChatSuggestions.shape(ChatCount.Known(5000)))
    }

    @Test
    fun emptyChatsFoldAwayUnlessTicked() {
        val rows = rows()
        val counted = mapOf(1L to ChatCount.Known(0), 2L to ChatCount.Known(0), 3L to ChatCount.Known(7))
        // In the Chats band, chats 1 and 2 are empty but 2 is ticked, so only 1 folds away; chat 3
        // has seven videos and stays out.
        assertEquals(listOf(1L), ChatPicking.foldedIn(rows, counted, setOf(2), ChatPicking.Band.Chats).map { it.id })
    }

    @Test
    fun theGateWaitsThenPicksOrPasses() {
        // The defaults are the gate's quietest inputs: nothing answered, nothing set up, no lock,
        // no picks, an incomplete list and no wait.
        fun decide(mode: AddedMode = AddedMode.Unanswered, setup: Boolean = false, kids: Boolean = false,
            picks: Boolean = false, complete: Boolean = false, total: Int = 0, waited: Boolean = false) =
            ChatsGate.decide(mode, setup, kids, picks, complete, total, waited)
        // An answered mode of Picked passes whatever the other inputs are.
        assertEquals(ChatsGate.Move.Pass, decide(mode = AddedMode.Picked))
        // Once setup is done the gate stays out of the way, even with picks and a total of 3.
        assertEquals(ChatsGate.Move.None, decide(setup = true, picks = true, total = 3))
        assertEquals(ChatsGate.Move.Pass, decide(kids = true))
        // Before setup, picks with a non-zero total call for the picker.
        assertEquals(ChatsGate.Move.Pick, decide(picks = true, total = 3))
        assertEquals(ChatsGate.Move.None, decide())
        // With nothing else to go on, having waited lets the gate pass instead of holding at None.
        assertEquals(ChatsGate.Move.Pass, decide(waited = true))
    }

    @Test
    fun theKidsLockLetsOnlyItsChatsThrough() {
        // A null allowed set means no lock, and the list comes back unchanged.
        assertEquals(all, KidsLock.chats(all, null))
        assertEquals(listOf(anna), KidsLock.chats(all, setOf(3)))
        assertFalse(KidsLock.allows(setOf(3), 1))
        assertTrue(KidsLock.allows(null, 1))
    }
}
