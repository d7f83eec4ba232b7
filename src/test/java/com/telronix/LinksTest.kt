package com.telronix

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import com.telronix.data.HomeCache
import com.telronix.data.SettingsStore
import com.telronix.data.TelegramLinks
import com.telronix.i18n.Translator
import com.telronix.ui.browse.LinkRequests
import com.telronix.ui.nav.BackStack
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** Links through the shell: an invite joined opens its chat, a post with a video plays it. */
class LinksTest {
    @get:Rule
    val compose = createComposeRule()

    private val en = Translator.english
    private val library = File(TdKit.home, "library")
    private val club = File(library, "Night Club")
    private val reels = File(library, "Reels")
    private val dir = Files.createTempDirectory("telronix").toFile()
    private val store = SettingsStore(File(dir, "settings.properties"))

    @Before
    fun library() {
        TdKit.signedIn()
        HomeCache.clear()
        club.mkdirs()
        File(club, "Club Night.mp4").writeBytes(ByteArray(100))
        File(club, ".invite").writeText("clubhash")
        File(club, ".left").writeText("")
        reels.mkdirs()
        File(reels, "Sunset Reel.mp4").writeBytes(ByteArray(100))
        File(reels, ".username").writeText("reelsdaily")
        runBlocking {
            store.setSetupDone(true)
            store.setAllChats()
        }
    }

    @After
    fun empty() {
        club.deleteRecursively()
        reels.deleteRecursively()
    }

    private fun waitFor(text: String) = try {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError(compose.onRoot().printToString(), e)
    }

    private fun click(text: String) {
        waitFor(text)
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun anInviteJoinedOpensItsChatAndAPostPlaysItsVideo() {
        compose.setContent { App(store, BackStack()) }
        LinkRequests.ask(TelegramLinks.parse("https://t.me/+clubhash")!!)
        waitFor(en.linkMembers(1))
        click(en.linkJoin)
        waitFor(en.chatSortAndFilter)
        waitFor("Club Night")
        assertFalse(File(club, ".left").exists())
        LinkRequests.ask(TelegramLinks.parse("https://t.me/reelsdaily/1")!!)
        waitFor(en.playerSeek)
        waitFor("Sunset Reel")
        // Landing leaves no step behind.
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasText(en.linkFailed)).fetchSemanticsNodes().isEmpty())
    }
}
