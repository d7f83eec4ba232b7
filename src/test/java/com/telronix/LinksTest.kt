/*
 * Drives the whole App over chat folders under TdKit.home/library to check t.me links. Each chat
 * is set up by a folder whose dot-files (.invite, .left, .username) and video files shape it. A
 * link is either handed to LinkRequests or typed into search, and the test then waits for English
 * text from Translator.english. library() must run before setContent, since App reads the store
 * and the folders as it starts, and empty() deletes both chat folders.
 */
package com.telronix

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.telronix.data.HomeCache
import com.telronix.data.SettingsStore
import com.telronix.data.TelegramLinks
import com.telronix.i18n.Translator
import com.telronix.ui.browse.LinkRequests
import com.telronix.ui.nav.BackStack
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.drinkless.tdlib.StandInLibrary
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
    /**
     * Each test instance gets its own temporary folder, so the settings file starts empty apart
     * from what library() writes.
     */
    private val dir = Files.createTempDirectory("telronix").toFile()
    private val store = SettingsStore(File(dir, "settings.properties"))

    @Before
    fun library() {
        TdKit.signedIn()
        HomeCache.clear()
        club.mkdirs()
        File(club, "Club Night.mp4").writeBytes(ByteArray(100))
        File(club, ".invite").writeText("clubhash")
        // The test asserts this empty .left marker is gone after Join, which ties the joined state
        // to this file.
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

    @Test
    fun anInviteJoinedOpensItsChatAndAPostPlaysItsVideo() {
        compose.setContent { App(store, BackStack()) }
        // The link is handed to LinkRequests directly rather than typed, and the !! turns a null
        // parse into an immediate failure.
        LinkRequests.ask(TelegramLinks.parse("https://t.me/+clubhash")!!)
        // Waiting for the member count confirms the invite preview has loaded before Join is
        // clicked.
        compose.waitFor(en.linkMembers(1))
        compose.click(en.linkJoin)
        compose.waitFor(en.chatSortAndFilter)
        compose.waitFor("Club Night")
        assertFalse(File(club, ".left").exists())
        LinkRequests.ask(TelegramLinks.parse("https://t.me/reelsdaily/1")!!)
        compose.waitFor(en.playerSeek)
        compose.waitFor("Sunset Reel")
        // Landing leaves no step behind.
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasText(en.linkFailed)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun underTheKidsLockSearchOffersPostLinksAndOnlyAnAllowedChatsPostPlays() {
        // With a username, Night Club's post is reachable as t.me/nightclub/1, while the kids list
        // below allows only Reels, so this post must meet the lock.
        File(club, ".username").writeText("nightclub")
        runBlocking { store.setKidsChats(setOf(StandInLibrary.idOf("Reels"))) }
        compose.setContent { App(store, BackStack()) }
        compose.click(en.commonSearch)
        compose.onNode(hasSetTextAction()).performTextInput("t.me/nightclub/1")
        compose.click(en.linkOpenPost)
        compose.waitFor(en.linkKidsLock)
        compose.click(en.commonClose)
        // performTextReplacement, not input, so the field holds only the second link rather than
        // both run together.
        compose.onNode(hasSetTextAction()).performTextReplacement("t.me/reelsdaily/1")
        compose.click(en.linkOpenPost)
        compose.waitFor(en.playerSeek)
    }
}
