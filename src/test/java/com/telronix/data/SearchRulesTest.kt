/*
 * Checks the search across chats, from reading a query to grouping, ordering and filtering results
 * and reading chat links. video builds each item with a fresh message id and a title parsed from
 * its name. merge folds batches into groups that hold copies of one title or the episodes of one
 * show. order, filter and hiddenBy then work on those groups, and a query's own quality word acts
 * as a filter as well.
 */
package com.telronix.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The search across chats: reading a query, grouping and ordering results, the filters, links. */
class SearchRulesTest {
    /**
     * JUnit 4 makes a new instance for each test, so ids start again from 1 in every test.
     */
    private var next = 0L

    private fun video(name: String, chat: Long = 1, height: Int = 0, seconds: Int = 0, date: Int = 0, size: Long = 0) =
        (++next).let { MediaItem("$chat:$it", chat, it, MediaName.parse(name, null).title, name, height = height, durationSec = seconds, date = date, sizeBytes = size) }

    @Test
    fun aQueryAsksItsWordsAndFiltersByTheQualityItNames() {
        // The text is trimmed and its spaces collapsed; 1080p leaves the lowercased words and
        // becomes the FullHD quality.
        val q = GlobalSearch.parse("  Dune   1080p ")
        assertEquals(SearchQuery("Dune 1080p", "dune", SearchQuality.FullHD), q)
        // "4k" is only a quality, so no words remain to search.
        assertTrue(GlobalSearch.parse("4k").isEmpty)
        // One letter is too short to search; two are enough.
        assertFalse(GlobalSearch.searchable("a"))
        assertTrue(GlobalSearch.searchable("up"))
        // Two words give a dotted and a joined variant.
        assertEquals(listOf("spider.man", "spiderman"), GlobalSearch.variants("spider man"))
        assertEquals("harbour", AllChatsSearch.fallbackQuery("moon harbour"))
        // A one-word query has no fallback.
        assertNull(AllChatsSearch.fallbackQuery("moon"))
        val spider = video("Spider.Man.2002.mkv")
        // The partial last word "ma" still matches "Spider Man".
        assertTrue(GlobalSearch.matchesLocally(spider, GlobalSearch.parse("spider ma"), emptyList()))
        assertTrue(GlobalSearch.matchesLocally(spider, GlobalSearch.parse("spiderman"), emptyList()))
        assertFalse(GlobalSearch.matchesLocally(spider, GlobalSearch.parse("batman"), emptyList()))
        // The extra names list lets "web slinger" match through "Web-Slinger".
        assertTrue(GlobalSearch.matchesLocally(spider, GlobalSearch.parse("web slinger"), listOf("Web-Slinger")))
    }

    @Test
    fun copiesAndEpisodesGroupAndTheSortOrdersThem() {
        val q = GlobalSearch.parse("dune")
        val sd = video("Dune.2021.mkv", chat = 1, height = 480, date = 10, size = 700)
        val hd = video("Dune (2021) 1080p.mp4", chat = 2, height = 1080, date = 5, size = 2_000)
        val part = video("Dune Part Two.mp4", date = 30)
        val show = listOf(1, 2).map { video("Dune Prophecy S01E0$it.mkv", date = 20 + it) }
        // The two merges give one film group for both 2021 copies, one for Part Two and one for
        // the show's episodes.
        val groups = GlobalSearch.merge(GlobalSearch.merge(emptyList(), listOf(sd, part), q, SearchSort.BestMatch, SearchIdentity.default), listOf(hd) + show, q, SearchSort.BestMatch, SearchIdentity.default)
        assertEquals(3, groups.size)
        val film = groups.first()
        assertEquals(listOf(sd, hd), film.copies)
        // The 1080p copy leads over the 480p one.
        assertEquals(hd, film.lead)
        assertEquals(listOf(1L, 2L), film.chatIds)
        // The size range spans the copies' sizes, 700 to 2000.
        assertEquals(700L..2_000L, film.sizeRange)
        assertEquals("1080p", film.bestQuality)
        assertEquals(listOf(sd, hd), film.asItem().versions)
        val prophecy = groups.single { it.isShow }
        assertEquals(2, prophecy.episodeCount)
        assertEquals("Dune Prophecy", GlobalSearch.titleOf(prophecy))
        // Newest orders by each group's newest copy: Part Two (30), then the show (22), then the
        // film (10).
        assertEquals(listOf(part, show[1], sd), GlobalSearch.order(groups, q, SearchSort.Newest).map { it.copies.maxBy(MediaItem::date) })
        // Largest puts the film first, with its 2000-byte copy.
        assertEquals(film, GlobalSearch.order(groups, q, SearchSort.Largest).first())
    }

    @Test
    fun filtersHideResultsAndTellWhich() {
        val q = GlobalSearch.parse("clip")
        // One 720p video lasting 20 seconds.
        val groups = GlobalSearch.merge(emptyList(), listOf(video("Clip.mp4", height = 720, seconds = 20)), q, SearchSort.BestMatch, SearchIdentity.default)
        assertEquals(groups, GlobalSearch.filter(groups, SearchFilters(), q))
        assertTrue(GlobalSearch.filter(groups, SearchFilters(quality = SearchQuality.FullHD), q).isEmpty())
        // A quality named in the query hides the 720p clip just as a filter would.
        assertTrue(GlobalSearch.filter(groups, SearchFilters(), GlobalSearch.parse("clip 4k")).isEmpty())
        val noClips = SearchFilters(clips = false)
        // Turning clips off hides the 20-second video.
        assertTrue(GlobalSearch.filter(groups, noClips, q).isEmpty())
        assertEquals(listOf(HidingFilter.SmallClips), GlobalSearch.hiddenBy(groups, noClips, q))
        // hiddenBy names the query's own quality as the Quality filter.
        assertEquals(listOf(HidingFilter.Quality), GlobalSearch.hiddenBy(groups, SearchFilters(), GlobalSearch.parse("clip 1080p")))
        val narrow = SearchFilters(chatType = SearchChatType.Channels, archived = false)
        // With no groups at all, narrowing filters are still named, in this order.
        assertEquals(listOf(HidingFilter.ChatType, HidingFilter.Archived), GlobalSearch.hiddenBy(emptyList(), narrow, q))
        assertTrue(narrow.serverSide != SearchFilters().serverSide)
        // Only chat type and archived change the server-side part; the clips choice leaves it as
        // it is.
        assertEquals(SearchFilters().serverSide, noClips.serverSide)
    }

    @Test
    fun linksAndUsernamesNameChats() {
        assertEquals(TgLink.Public("films_club"), TelegramLinks.parse("https://t.me/films_club"))
        // A link without a scheme is still read, and the post keeps its full https form.
        assertEquals(TgLink.Post("https://t.me/films_club/42"), TelegramLinks.parse("t.me/films_club/42"))
        assertEquals(TgLink.Invite("https://t.me/+AbCd123"), TelegramLinks.parse("https://t.me/+AbCd123"))
        assertNull(TelegramLinks.parse("films club"))
        assertEquals("films_club", Usernames.clean("@films_club"))
        assertEquals("films_club", Usernames.clean("t.me/films_club"))
        // A bare name with neither an @ nor a link is not read as a username.
        assertNull(Usernames.clean("films_club"))
    }
}
