/*
 * Checks how Home's rows are assembled and which chats feed them, which episodes count as new, and
 * which featured picks are complete. build gives HomeRows.build fixed values for the arguments no
 * test varies, so each case sets only what it checks. pickRows shares one HomeChatsMemo across
 * calls. When its choice equals what the memo holds, the list already shown comes back.
 * completeKeys runs its loaders under the calling coroutine scope, and an AtomicInteger counts the
 * loads it makes.
 */
package com.telronix.data

import com.telronix.ui.browse.HomeChatsMemo
import com.telronix.ui.browse.pickRows
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

/** How Home's rows are built and picked, which episodes are new, and which featured picks are complete. */
class HomeRulesTest {
    /**
     * Each item's id is "chat:n", its date is n and its title is the name without its extension.
     */
    private fun item(chat: Long, n: Int, name: String = "clip $n.mp4") =
        MediaItem("$chat:$n", chat, n.toLong(), name.substringBeforeLast('.'), fileName = name, date = n)

    private fun chat(id: Long) = ChatSummary(id, "chat $id")

    private fun build(
        chats: List<ChatSummary> = emptyList(),
        loaded: Map<Long, List<MediaItem>> = emptyMap(),
        recent: List<MediaItem>? = emptyList(),
        favourites: Set<Long> = emptySet(),
        fill: Boolean = false,
        recentFrom: List<Long>? = null,
        noneChosen: Boolean = false,
        resume: List<ResumeRecord> = emptyList(),
        fresh: List<NewEpisode> = emptyList(),
        later: List<WatchLaterRecord> = emptyList(),
    ) = HomeRows.build(resume, chats, loaded, recent, emptySet(), later, fresh, 2, favourites, fill, false, HomeLayout(), recentFrom, noneChosen)

    @Test
    fun rowsComeInOrderAndChatsShowLoadingFilledOrNotAtAll() {
        // Chat 1 has no entry in loaded, chat 2 maps to an empty list and chat 3 to one video; the
        // other rows each get one record.
        val rows = build(
            chats = listOf(chat(1), chat(2), chat(3)),
            loaded = mapOf(2L to emptyList(), 3L to listOf(item(3, 1))),
            recent = listOf(item(2, 5)),
            resume = listOf(ResumeRecord(9, 1, "a.mp4", 10, 100, 1)),
            fresh = listOf(NewEpisode(item(9, 2), "9:show")),
            later = listOf(WatchLaterRecord(9, 3, "b.mp4", 1)),
        )
        // The fixed rows come first, Continue, NewEpisodes, WatchLater and Recent, and chat rows
        // follow.
        assertEquals(
            listOf("Continue", "NewEpisodes", "WatchLater", "Recent", "Chat", "Chat"),
            rows.map { it::class.simpleName },
        )
        // Chat 1 isn't read yet; chat 2 is read and empty, so it is left out.
        assertEquals(listOf(1L to false, 3L to true), rows.filterIsInstance<HomeRow.Chat>().map { it.chatId to it.loaded })
        // Filling an empty chat from the recent videos.
        val filled = build(chats = listOf(chat(2)), loaded = mapOf(2L to emptyList()), recent = listOf(item(2, 5)), fill = true)
        // With fill set, chat 2's empty row takes chat 2's video from the recent list.
        assertEquals(listOf(item(2, 5)), filled.filterIsInstance<HomeRow.Chat>().single().entries.map { it.item })
        // Recent not in yet: its row waits.
        assertFalse(build(recent = null).filterIsInstance<HomeRow.Recent>().single().loaded)
    }

    @Test
    fun recentKeepsToTheChosenChatsOrTheStarredOnes() {
        val recent = listOf(item(1, 3), item(2, 2), item(3, 1))
        fun shown(rows: List<HomeRow>) = rows.filterIsInstance<HomeRow.Recent>().single().let { it.starredOnly to it.entries.map { e -> e.item.chatId } }
        // A single starred chat does not narrow Recent; all three chats stay.
        assertEquals(false to listOf(1L, 2L, 3L), shown(build(recent = recent, favourites = setOf(1))))
        // With two starred chats Recent keeps only those and marks itself starredOnly.
        assertEquals(true to listOf(1L, 2L), shown(build(recent = recent, favourites = setOf(1, 2))))
        // A recentFrom list wins over the starred chats, and the row is not marked starredOnly.
        assertEquals(false to listOf(3L), shown(build(recent = recent, favourites = setOf(1, 2), recentFrom = listOf(3))))
        // noneChosen shows all three chats again despite the stars.
        assertEquals(false to listOf(1L, 2L, 3L), shown(build(recent = recent, favourites = setOf(1, 2), noneChosen = true)))
    }

    @Test
    fun episodesOfOneShowStandAsTheShowAndUnstartedOnesAreNew() {
        val episodes = (1..3).map { item(5, it, "Show S01E0$it.mkv") }
        // The three episodes fold into one show entry, and clip 9 stays on its own, giving two
        // entries.
        val entries = HomeRows.shelve(listOf(item(5, 9)) + episodes)
        assertEquals(2, entries.size)
        val show = (entries[1] as ShelfEntry.Show).series
        assertEquals(3, show.episodeCount)
        // The show's cover is its first episode.
        assertEquals(episodes[0], show.cover)
        // Episode 1 was watched: the show is followed, and 2 and 3 are new, newest first.
        val watched = listOf(WatchedRecord(5, 1, "Show S01E01.mkv", 10))
        // A watched episode makes its show followed, keyed as "chat:show".
        val shows = NewEpisodes.touchTimes(emptyList(), watched).keys
        assertEquals(setOf("5:show"), shows)
        val fresh = NewEpisodes.of(episodes + item(5, 9), shows, NewEpisodes.inProgress(emptyList(), watched))
        // Episode 1 is watched and clip 9 belongs to no show, so only 3 and 2 are new, listed
        // newest first.
        assertEquals(listOf("5:3", "5:2"), fresh.map { it.item.id })
    }

    @Test
    fun homeTakesTheChosenChatsTheBusiestOrTheStarred() {
        val chats = listOf(chat(1), chat(2), chat(3))
        val memo = HomeChatsMemo()
        val (chosen, from) = pickRows(HomeLayout(), true, chats, setOf(3), setOf(2), false, null, memo)
        // With the flag on and chat 2 chosen, the rows are 2 and then starred 3, and the second
        // value reports the chosen list [2].
        assertEquals(listOf(2L, 3L), chosen.map { it.id })
        assertEquals(listOf(2L), from)
        val recent = listOf(item(1, 1), item(2, 2), item(2, 3))
        // With the busiest flag, starred chat 3 comes first, then chat 2, which has more and newer
        // recent videos, then chat 1.
        assertEquals(listOf(3L, 2L, 1L), pickRows(HomeLayout(), false, chats, setOf(3), emptySet(), true, recent, memo).first.map { it.id })
        val starred = pickRows(HomeLayout(), false, chats, setOf(3), emptySet(), false, recent, memo)
        // Without either, only the starred chat is used and no chosen list comes back.
        assertEquals(listOf(3L) to null, starred.first.map { it.id } to starred.second)
        // An equal pick hands back the list already shown.
        memo.home = starred.first
        // assertSame shows the same list instance returned, not an equal copy.
        assertSame(starred.first, pickRows(HomeLayout(), false, chats, setOf(3), emptySet(), false, recent, memo).first)
    }

    @Test
    fun featuredPicksAreTheCompleteOnesAndCachedOnesGoFirst() = runBlocking {
        val picks = (1..4).map { FeaturedPick("k$it", item(1, it)) }
        val loads = AtomicInteger()
        // checked says which picks are cached; the loader counts each call and reports a pick
        // complete when its key is in complete.
        suspend fun keys(checked: Set<String>, complete: Set<String>, limit: Int) = coroutineScope {
            HomeFeatured.completeKeys(picks, { it in checked }, { pick ->
                loads.incrementAndGet()
                pick.key in complete
            }, this, Dispatchers.Default, limit)
        }
        // Nothing is cached, so all four are loaded and only k1 and k3 come back complete.
        assertEquals(setOf("k1", "k3"), keys(emptySet(), setOf("k1", "k3"), 5))
        loads.set(0)
        // Two cached complete picks fill a limit of two without asking for the others.
        assertEquals(setOf("k2", "k4"), keys(setOf("k2", "k4"), setOf("k1", "k2", "k4"), 2))
        // Only two loads happen, not four.
        assertEquals(2, loads.get())
    }
}
