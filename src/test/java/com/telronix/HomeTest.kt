/*
 * Drives App through Home and the navigation frame: rows, a show standing for its episodes, the
 * hero built from catalog metadata, videos arriving live, the kids lock, and the start section
 * saved for the next start. Before each test, the library gets Films with Film (2019), Show Club
 * with three season-one episodes, and a .folders file; HomeCache is cleared and the store is set
 * up with all chats. After each test, both chat folders, .folders and OnlineMetadata.current are
 * reset. Tests that need the hero point OnlineMetadata.current at OnlineMetadataTest's server,
 * with its cache in the test's temporary directory.
 */
package com.telronix

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performScrollToKey
import com.telronix.data.HomeCache
import com.telronix.data.SettingsStore
import com.telronix.i18n.Translator
import com.telronix.online.OnlineMetadata
import com.telronix.online.OnlineMetadataTest
import com.telronix.ui.nav.BackStack
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.drinkless.tdlib.StandInLibrary
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** The navigation frame and Home through the shell, over the stand-ins' library and catalog. */
class HomeTest {
    @get:Rule
    val compose = createComposeRule()

    private val en = Translator.english
    private val library = File(TdKit.home, "library")
    private val dir = Files.createTempDirectory("telronix").toFile()
    private val store = SettingsStore(File(dir, "settings.properties"))
    private val chats = listOf("Films", "Show Club")

    @Before
    fun library() {
        TdKit.signedIn()
        HomeCache.clear()
        File(library, "Films").mkdirs()
        File(library, "Films/Film (2019).mp4").writeBytes(ByteArray(100))
        File(library, "Show Club").mkdirs()
        for (e in 1..3) File(library, "Show Club/Show S01E0$e.mp4").writeBytes(ByteArray(100))
        // Each line names a folder and its chats: "Family: Films" puts Films in the Family folder,
        // which the frame test opens.
        File(library, ".folders").writeText("Family: Films")
        runBlocking {
            store.setSetupDone(true)
            store.setAllChats()
        }
    }

    @After
    fun empty() {
        chats.forEach { File(library, it).deleteRecursively() }
        File(library, ".folders").delete()
        OnlineMetadata.current = null
    }

    @Test
    fun homeShowsTheRowsAndTheHeroAndANewVideoArrives() {
        // An older ten-minute "Film", whose match the runtime rejects.
        File(library, "Films/Film.mp4").apply { writeBytes(ByteArray(100)); setLastModified(System.currentTimeMillis() - 1_000_000) }
        // The sidecar gives Film.mp4 a duration of 600, ten minutes as the comment above says.
        File(library, "Films/Film.txt").writeText("duration=600")
        val server = OnlineMetadataTest.server
        OnlineMetadata.current = OnlineMetadata(store, true, null, server.base, server.images, File(dir, "metadata"))
        compose.setContent { App(store, BackStack()) }
        compose.waitFor(en.homeRowRecentAll)
        compose.waitFor("Show Club")
        // Three episodes of one show stand as the show.
        compose.waitFor(en.seriesEpisodesCount(3))
        // The hero: a title matched online, with its overview; the rejected match is no slide of it.
        compose.waitFor("A stand-in show with one season.")
        // The hero reads slide 1 of 2.
        compose.waitFor(en.homeFeaturedPage(1, 2))
        // A video posted while Home is open shows up in its row.
        File(library, "Films/Holiday Clip.mp4").writeBytes(ByteArray(100))
        compose.waitFor("Holiday Clip")
        // With Home scrolled down, a tile opens its detail page, and Back finds Home where it was.
        val rows = hasScrollToKeyAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        compose.onNode(rows).performScrollToKey("end")
        compose.click("Holiday Clip")
        compose.waitFor(en.detailAbout)
        compose.click(en.commonClose)
        // After closing the detail page, the list's vertical offset must still be above zero, so
        // Home kept its scroll.
        compose.runOnIdle { assertTrue(compose.onNode(rows).fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value() > 0f) }
    }

    @Test
    fun theHeroFollowsMetadataTurnedOffAndOn() {
        val server = OnlineMetadataTest.server
        val online = OnlineMetadata(store, true, null, server.base, server.images, File(dir, "metadata"))
        OnlineMetadata.current = online
        compose.setContent { App(store, BackStack()) }
        compose.waitFor("A stand-in show with one season.")
        // Off: no hero, not a slide without its backdrop and overview.
        compose.runOnIdle { online.enabled = false }
        compose.waitFor(en.homeFeaturedPage(1, 2), present = false)
        compose.waitFor(en.homeRowRecentAll)
        // On again: the hero comes back with no new video.
        compose.runOnIdle { online.enabled = true }
        compose.waitFor("A stand-in show with one season.")
    }

    @Test
    fun theKidsLockShowsTheAllowedChatsVideosThoughOthersAreNewer() {
        // Film is made older, and Show Club gets 50 newer clips; with only Films allowed, Film
        // must still show even though every newer video belongs to another chat.
        File(library, "Films/Film (2019).mp4").setLastModified(System.currentTimeMillis() - 1_000_000)
        for (i in 1..50) File(library, "Show Club/Clip $i.mp4").writeBytes(ByteArray(10))
        runBlocking { store.setKidsChats(setOf(StandInLibrary.idOf("Films"))) }
        compose.setContent { App(store, BackStack()) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Film")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theFrameOpensEachSectionAndKeepsThePickForTheNextStart() {
        // Writes the encoded History tab directly, so App must start on History.
        runBlocking { store.setBrowseSection("tab:History") }
        compose.setContent { App(store, BackStack()) }
        compose.waitFor(en.browseTabContinueHeading)
        compose.click(en.navFolders)
        compose.click("Family")
        compose.waitFor("Films")
        val saved = runBlocking { store.browseSection.first() }
        // The saved folder section must start with "folder:" and end with ":Family"; the part
        // between is not checked, and the saved value is the failure message.
        assertTrue(saved, saved.startsWith("folder:") && saved.endsWith(":Family"))
        compose.click(en.navDownloads)
        compose.waitFor(en.navDownloadsBlurb)
        // The Downloads section is saved as the plain string "downloads".
        compose.waitUntil(5_000) { runBlocking { store.browseSection.first() } == "downloads" }
        compose.click(en.navHome)
        compose.waitFor(en.homeRowRecentAll)
    }
}
