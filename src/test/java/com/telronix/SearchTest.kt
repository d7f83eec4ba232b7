/*
 * Runs the shell's search over chat folders under TdKit.home/library. Setup creates Harbour Films
 * with two videos, and single tests add folders for the chat-kind chips and for copies of one
 * film. Queries are typed into the node with a set-text action, and results are checked by their
 * shown text. empty() deletes every folder the tests may create and resets each VideoCorrection in
 * the state, so split and join choices do not carry into the next test.
 */
package com.telronix

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTextInput
import com.telronix.data.DataHome
import com.telronix.data.SettingsStore
import com.telronix.data.VideoCorrection
import com.telronix.data.VideoCorrections
import com.telronix.i18n.Translator
import com.telronix.ui.nav.BackStack
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** The search across chats through the shell, over the stand-in's library. */
class SearchTest {
    @get:Rule
    val compose = createComposeRule()

    private val en = Translator.english
    private val chat = File(TdKit.home, "library/Harbour Films")
    private val copies = listOf("Bay Films", "Bay Club").map { File(TdKit.home, "library/$it") }
    private val kinds = listOf("Film Club", "Old Reels").map { File(TdKit.home, "library/$it") }
    private val dir = Files.createTempDirectory("telronix").toFile()
    private val store = SettingsStore(File(dir, "settings.properties"))

    @Before
    fun library() {
        TdKit.signedIn()
        chat.mkdirs()
        File(chat, "Moonlit Harbour (2020).mp4").writeBytes(ByteArray(100))
        File(chat, "Other Film.mp4").writeBytes(ByteArray(100))
        runBlocking {
            store.setSetupDone(true)
            store.setAllChats()
        }
    }

    @After
    fun empty() {
        (copies + kinds + chat).forEach { it.deleteRecursively() }
        // Each id held in the corrections state is updated back to a default VideoCorrection.
        VideoCorrections.state.value.keys.forEach { id -> VideoCorrections.update(id) { VideoCorrection() } }
    }

    @Test
    fun aTypedQueryFindsAVideoByNameKeepsTheSearchAndOpensItsPage() {
        compose.setContent { App(store, BackStack()) }
        compose.click(en.commonSearch)
        compose.onNode(hasSetTextAction()).performTextInput("moonlit")
        compose.waitFor("Moonlit Harbour")
        // Other Film sits in the same chat but does not match "moonlit", so no node may show it.
        assertTrue(compose.onAllNodes(hasText("Other Film")).fetchSemanticsNodes().isEmpty())
        // The search is kept once its results have stood a moment.
        compose.waitUntil(10_000) { runBlocking { store.recentSearches.first() } == listOf("moonlit") }
        compose.click("Moonlit Harbour")
        compose.waitFor(en.detailAbout)
    }

    @Test
    fun theChatTypeAndArchivedChipsChangeWhatTheServiceFinds() {
        // Film Club gets a .group marker and Old Reels an .archived one, each with a video named
        // after its folder plus " Film".
        kinds.zip(listOf(".group", ".archived")).forEach { (dir, mark) -> dir.mkdirs(); File(dir, mark).writeText(""); File(dir, "${dir.name} Film.mp4").writeBytes(ByteArray(100)) }
        compose.setContent { App(store, BackStack()) }
        compose.click(en.commonSearch)
        compose.onNode(hasSetTextAction()).performTextInput("film")
        compose.waitFor("Old Reels Film")
        compose.click(en.browseFilterArchived)
        // Clicking the Archived chip drops the archived chat's video from the results.
        compose.waitFor("Old Reels Film", present = false)
        compose.click(en.browseFilterGroups)
        // Groups then keeps group chats only: Other Film, from Harbour Films, goes, while Film
        // Club Film stays.
        compose.waitFor("Other Film", present = false)
        compose.waitFor("Film Club Film")
    }

    @Test
    fun copiesInTwoChatsAreOneResultUntilSplitAndJoinAgain() {
        // Lantern Bay 2019 sits at 1080p in Bay Films and at 720p in Bay Club; search shows the
        // two as one result with two copies.
        copies.zip(listOf("1080p", "720p")).forEach { (dir, q) -> dir.mkdirs(); File(dir, "Lantern Bay 2019 $q.mp4").writeBytes(ByteArray(100)) }
        val back = BackStack()
        compose.setContent { App(store, back) }
        compose.click(en.commonSearch)
        compose.onNode(hasSetTextAction()).performTextInput("lantern")
        compose.waitFor(en.searchCopies(2))
        compose.click("Lantern Bay")
        // The versions row lists both copies; picking one opens its page, where it splits off.
        compose.click(en.detailCopyChange)
        compose.click(en.seriesCopy("720p"))
        compose.waitFor(en.detailCopyFrom("Bay Club"))
        compose.click(en.detailRoundSplit)
        compose.waitFor(en.detailVersions(2), present = false)
        // Splitting is written to corrections.json with "apart":true.
        assertTrue(File(DataHome.dir, "corrections.json").readText().contains("\"apart\":true"))
        compose.runOnIdle { back.handleBack() }
        compose.waitFor(en.searchCopies(2), present = false)
        // Apart, the split copy's page offers Join; joined, the copies are one result again.
        compose.click(en.searchInChats("\u2068Bay Club\u2069"))
        compose.click(en.detailRoundJoin)
        compose.waitFor(en.detailRoundSplit, present = false)
        compose.runOnIdle { back.handleBack() }
        compose.waitFor(en.searchCopies(2))
        // Joining leaves the corrections state empty rather than keeping a joined entry.
        assertTrue(VideoCorrections.state.value.isEmpty())
    }
}
