/*
 * Drives App through a video's detail page, a show's page built from episode files, comment pages
 * and a course page, and checks PagedVideos' merging directly. Before each test the library gets a
 * Clips chat with Clip One and a qualities sidecar, plus a Show Club chat with two season-one
 * episodes; HomeCache is cleared, and the store is set up with all chats. After each test the
 * folders, history.json, every VideoCorrection and OnlineMetadata.current are reset, because these
 * are global and one test's marks would otherwise reach the next. Tests that need catalog facts
 * set OnlineMetadata.current to an instance pointed at OnlineMetadataTest's server, with its
 * metadata folder inside this test's temporary directory.
 */
package com.telronix

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.MouseButton
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.telronix.data.DataHome
import com.telronix.data.HomeCache
import com.telronix.data.MediaItem
import com.telronix.data.PageQueries
import com.telronix.data.SettingsStore
import com.telronix.data.VideoCorrection
import com.telronix.data.VideoCorrections
import com.telronix.data.VideoPage
import com.telronix.data.WatchedStore
import com.telronix.i18n.Translator
import com.telronix.online.OnlineMetadata
import com.telronix.online.OnlineMetadataTest
import com.telronix.ui.browse.BrowseSection
import com.telronix.ui.browse.BrowseTab
import com.telronix.ui.browse.PagedVideos
import com.telronix.ui.nav.BackStack
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** The detail page through the shell: its actions, their marks on Home, and a show's episodes. */
class DetailTest {
    @get:Rule
    val compose = createComposeRule()

    private val en = Translator.english
    private val library = File(TdKit.home, "library")
    private val dir = Files.createTempDirectory("telronix").toFile()
    private val store = SettingsStore(File(dir, "settings.properties"))
    /**
     * One BackStack per test instance, handed to App so tests can step back with handleBack.
     */
    private val back = BackStack()

    @Before
    fun library() {
        TdKit.signedIn()
        HomeCache.clear()
        File(library, "Clips").mkdirs()
        File(library, "Clips/Clip One.mp4").writeBytes(ByteArray(100))
        // The sidecar's qualities=480 is what the first test expects to see as "480p" on the
        // quality line.
        File(library, "Clips/Clip One.txt").writeText("qualities=480")
        File(library, "Show Club").mkdirs()
        // S01E01 and S01E02 put both files in season 1 of one show named Show.
        for (e in 1..2) File(library, "Show Club/Show S01E0$e.mp4").writeBytes(ByteArray(100))
        runBlocking {
            store.setSetupDone(true)
            store.setAllChats()
        }
    }

    @After
    fun empty() {
        listOf("Clips", "Show Club", "Guitar").forEach { File(library, it).deleteRecursively() }
        File(DataHome.dir, "history.json").delete()
        // Every known correction is overwritten with a default VideoCorrection, undoing the rename
        // the first test makes.
        VideoCorrections.state.value.keys.forEach { id -> VideoCorrections.update(id) { VideoCorrection() } }
        OnlineMetadata.current = null
    }

    @Test
    fun theActionsMarkTheVideoAndHomeShowsItAfterARestart() {
        compose.setContent { App(store, back) }
        compose.click("Clip One")
        compose.waitFor(en.detailAbout)
        // The service's other qualities make the quality line.
        compose.waitFor("${en.detailTelegramQualities}: 480p")
        compose.click(en.detailRoundWatched)
        // Each round button's label flips once it is pressed: watched to unwatched, and watch
        // later to remove.
        compose.waitFor(en.detailRoundUnwatched)
        compose.click(en.detailRoundWatchLater)
        compose.waitFor(en.detailRoundRemove)
        compose.click(en.detailRoundRename)
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextReplacement("Holiday at the Sea")
        // Both the rename button and the dialog's confirm carry the detailRename text, so the last
        // matching node is taken as the confirm.
        compose.onAllNodes(hasText(en.detailRename) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("Holiday at the Sea")
        compose.runOnIdle { back.handleBack() }
        compose.waitFor(en.homeRowWatchLater)
        compose.waitFor("Holiday at the Sea")
        // History lists it under Watched.
        compose.click(en.navHistory)
        compose.click(en.browseTabWatched)
        compose.waitFor("Holiday at the Sea")
        // The viewing summary's counts open their tabs.
        compose.click(en.profileWatching)
        compose.waitFor(en.browseTabContinueHeading)
        // What a restart reads back.
        val history = WatchedStore()
        runBlocking {
            assertEquals(listOf("Clip One.mp4"), history.watched.first().map { it.title })
            assertEquals(listOf("Clip One.mp4"), history.watchLater.records.first().map { it.title })
        }
        assertEquals(listOf("Holiday at the Sea"), VideoCorrections.state.value.values.map { it.title })
    }

    @Test
    fun aShowsPageListsItsEpisodesBackStepsThroughTheOpenedPagesAndItsMenuMarksIt() {
        val server = OnlineMetadataTest.server
        OnlineMetadata.current = OnlineMetadata(store, true, null, server.base, server.images, File(dir, "metadata"))
        compose.setContent { App(store, back) }
        compose.click(en.seriesEpisodesCount(2))
        compose.waitFor("S01E01")
        compose.waitFor("Pilot")
        // The row label joins the episode label and the catalog title with two spaces on each side
        // of a middle dot.
        compose.click("${en.seriesEpisode(2)}  ·  The Second")
        compose.waitFor("S01E02")
        compose.runOnIdle { back.handleBack() }
        compose.waitFor("S01E01")
        // Focus lands back on the episode's row.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("The Second", substring = true) and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        compose.runOnIdle { back.handleBack() }
        compose.waitFor(en.homeRowRecentAll)
        // The show's menu marks it all watched.
        compose.onAllNodes(hasText(en.seriesEpisodesCount(2)))[0].performMouseInput { moveTo(center); press(MouseButton.Secondary); release(MouseButton.Secondary) }
        compose.click(en.seriesMarkTitle)
        // The menu offers the season of the episode the tile opens.
        compose.click(en.seriesMarkSeasonWatched(1))
        compose.waitFor(en.seriesMarkedWatched(2))
        // Marking season 1 records both of its episodes, so the history holds exactly two.
        assertEquals(2, runBlocking { WatchedStore().watched.first().size })
        // Its chat's page names each episode.
        compose.onAllNodes(hasText(en.seriesEpisodesCount(2)))[0].performMouseInput { moveTo(center); press(MouseButton.Secondary); release(MouseButton.Secondary) }
        compose.click(en.detailOpenChat("Show Club"))
        compose.waitFor("Show  ·  S01E02  ·  The Second")
    }

    @Test
    fun theTabOfASeasonTheMetadataLacksListsTheChatsEpisodes() {
        // Two season-2 files make four episodes, while the catalog's show has only season 1, so
        // season 2 must list the files' own episodes without catalog titles.
        for (e in 1..2) File(library, "Show Club/Show S02E0$e.mp4").writeBytes(ByteArray(100))
        val server = OnlineMetadataTest.server
        OnlineMetadata.current = OnlineMetadata(store, true, null, server.base, server.images, File(dir, "metadata"))
        compose.setContent { App(store, back) }
        compose.click(en.seriesEpisodesCount(4))
        compose.waitFor("The Second")
        // The catalog knows one season: Season 2 lists the chat's own episodes, each opening its page.
        compose.click(en.seriesSeason(2))
        // present = false waits for the catalog title to go once the season-2 tab is shown.
        compose.waitFor("The Second", present = false)
        compose.click(en.seriesEpisode(2))
        compose.waitFor("S02E02")
    }

    @Test
    fun theOpenPagesComeBackAfterARestartAndBackStepsThroughThem() {
        val server = OnlineMetadataTest.server
        OnlineMetadata.current = OnlineMetadata(store, true, null, server.base, server.images, File(dir, "metadata"))
        val file = File(dir, "saved-ui.bin")
        // saved is Compose state: setting it to null removes SavedApp from composition, and a new
        // SavedUi read from the same file composes it again, as a restart would.
        var saved by mutableStateOf<SavedUi?>(SavedUi(file))
        compose.setContent { saved?.let { SavedApp(store, back, it) } }
        compose.click(en.seriesEpisodesCount(2))
        compose.click("${en.seriesEpisode(2)}  ·  The Second")
        compose.waitFor("S01E02")
        // The window closes (saving) and the program starts again from the file.
        compose.runOnIdle { saved?.save(); saved = null }
        // The detail text going away confirms that nothing is composed before the restart.
        compose.waitFor(en.detailAbout, present = false)
        compose.runOnIdle { saved = SavedUi(file) }
        compose.waitFor("S01E02")
        compose.runOnIdle { back.handleBack() }
        compose.waitFor("S01E01")
        compose.runOnIdle { back.handleBack() }
        compose.waitFor(en.homeRowRecentAll)
    }

    @Test
    fun aChannelPostsPageCountsItsCommentsAndListsTheirVideosEachOpeningItsOwnPage() {
        // A folder named after the video with a .comments suffix holds its replies, here two
        // videos.
        File(library, "Clips/Clip One.comments").mkdirs()
        for (n in 1..2) File(library, "Clips/Clip One.comments/Reply $n.mp4").writeBytes(ByteArray(100))
        PageQueries.cache.remove { true } // another test's page kept Clip One's count of none
        compose.setContent { App(store, back) }
        compose.click("Clip One")
        // The comments button counts the two reply files as detailComments(2).
        compose.click(en.detailComments(2))
        compose.waitFor("Reply 1")
        compose.click("Reply 2")
        compose.waitFor("Reply 1", present = false)
        compose.waitFor("Reply 2")
        // The comment's own page: a video with no comments shows no count.
        compose.onAllNodes(hasText(" comment", substring = true)).assertCountEquals(0)
    }

    @Test
    fun aCommentsPageThatRepeatsAVideoOfThePageBeforeListsItOnce(): Unit = runBlocking {
        fun reply(n: Int) = MediaItem("1:$n", 1, n.toLong(), "Reply $n")
        val comments = PagedVideos(this) { _, next ->
            if (next == 0L) VideoPage(listOf(reply(5), reply(4)), 1, done = false)
            else VideoPage(listOf(reply(4), reply(3)), 2, done = true)
        }
        // Waits for the first page to finish loading, so loadMore asks for the page after it.
        withTimeout(10_000) { comments.state.first { !it.loading } }
        comments.loadMore()
        val items = withTimeout(10_000) { comments.state.first { it.done } }.items
        assertEquals(listOf(5L, 4L, 3L), items.map { it.messageId })
    }

    @Test
    fun aCommentVideosPageNamesItsChat() {
        File(library, "Clips/Clip One.comments").mkdirs()
        File(library, "Clips/Clip One.comments/Reply 1.mp4").writeBytes(ByteArray(100))
        // Clears the whole PageQueries cache so Clip One's comment count is read fresh.
        PageQueries.cache.remove { true }
        compose.setContent { App(store, back) }
        compose.click("Clip One")
        compose.click(en.detailComments(1))
        compose.click("Reply 1")
        // The reply's page is expected to name its chat as "Clips Chat".
        compose.waitFor("Clips Chat")
    }

    @Test
    fun aCoursesPageShowsItsProgressAndPlaysTheNextLesson() {
        File(library, "Guitar").mkdirs()
        for (n in 1..2) File(library, "Guitar/Guitar Lesson $n.mp4").writeBytes(ByteArray(100))
        // Chats is the start section, so Guitar can be clicked by its chat name.
        runBlocking { store.setBrowseSection(BrowseSection.encode(BrowseSection.of(BrowseTab.Chats))) }
        compose.setContent { App(store, back) }
        compose.click("Guitar")
        compose.waitFor(en.seriesProgress(0, 2))
        compose.click(en.seriesPlay("Lesson 1"))
        compose.waitFor(en.playerSeek)
    }

    @Test
    fun moreLikeThisOpensATitleListedOnHome() {
        // The year in parentheses is part of each file name; the test then expects the catalog's
        // person "Ada Lane" on Film's page.
        File(library, "Clips/Film (2019).mp4").writeBytes(ByteArray(100))
        File(library, "Clips/Brand New (2024).mp4").writeBytes(ByteArray(100))
        val server = OnlineMetadataTest.server
        OnlineMetadata.current = OnlineMetadata(store, true, null, server.base, server.images, File(dir, "metadata"))
        compose.setContent { App(store, back) }
        compose.click("Film")
        compose.waitFor("Ada Lane")
        // The card (a poster and its title only, unlike Home's tile with its facts) opens Brand New's page.
        val card = hasText("Brand New") and hasClickAction() and !hasText(" · ", substring = true)
        compose.waitUntil(20_000) { compose.onAllNodes(card).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(card)[0].performSemanticsAction(SemanticsActions.OnClick)
        // Ada Lane disappearing shows that the page moved from Film to Brand New.
        compose.waitFor("Ada Lane", present = false)
    }
}
