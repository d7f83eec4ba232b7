/*
 * Plays videos and audio through App over folders created under TdKit.home/library. It then checks
 * the player's text, WatchedStore's lists and the file ids in StandInLibrary.downloaded. video()
 * writes each file plus an optional .txt sidecar carrying its duration. Setup marks the store as
 * set up with all chats. empty() removes every folder these tests create, and history.json, so
 * watched and resume lists start fresh in the next test.
 */
package com.telronix

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.MouseButton
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performSemanticsAction
import com.telronix.data.DataHome
import com.telronix.data.HomeCache
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.data.WatchedStore
import com.telronix.i18n.Translator
import com.telronix.ui.browse.BrowseSection
import com.telronix.ui.browse.BrowseTab
import com.telronix.ui.nav.BackStack
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.drinkless.tdlib.StandInLibrary
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** The player through the shell: playing from a detail page and where it stops, the picked quality, a show's episodes, a chat's audio in order, the fetch on intent. */
class PlayerTest {
    @get:Rule
    val compose = createComposeRule()

    private val en = Translator.english
    private val library = File(TdKit.home, "library")
    private val dir = Files.createTempDirectory("telronix").toFile()
    private val store = SettingsStore(File(dir, "settings.properties"))
    private val back = BackStack()

    @Before
    fun library() {
        TdKit.signedIn()
        HomeCache.clear()
        runBlocking {
            store.setSetupDone(true)
            store.setAllChats()
        }
    }

    @After
    fun empty() {
        // This list must name every folder a test below creates, or the leftover folder appears as
        // an extra chat in the next test.
        listOf("Clips", "Long", "Sharp", "Show Club", "Tunes", "Warm").forEach { File(library, it).deleteRecursively() }
        File(DataHome.dir, "history.json").delete()
    }

    /**
     * Writes 100 bytes at path and sets its modification time to at; with seconds, a sidecar with
     * the same base name gets "duration=N", e.g. Show S01E01.mp4 with 6 gives Show S01E01.txt
     * holding duration=6.
     */
    private fun video(path: String, seconds: Int? = null, at: Long = System.currentTimeMillis()) {
        val file = File(library, path).apply { parentFile.mkdirs(); writeBytes(ByteArray(100)); setLastModified(at) }
        seconds?.let { File(file.parentFile, file.nameWithoutExtension + ".txt").writeText("duration=$it\n") }
    }

    /**
     * Reads the watched list once from a new WatchedStore, keeping titles, which the asserts
     * compare as file names with extension.
     */
    private fun watchedTitles() = runBlocking { WatchedStore().watched.first().map { it.title } }

    @Test
    fun playFromADetailPageRunsClosesAndKeepsThePointForResumeAndContinue() {
        video("Clips/Clip One.mp4")
        runBlocking { store.setLowStorageMode(true) }
        compose.setContent { App(store, back) }
        compose.click("Clip One")
        compose.click(en.commonPlay)
        compose.waitFor(en.playerSeek)
        // With no sidecar, the total shows as 10:00; the first wait sees the position reach 0:01.
        compose.waitFor(en.playerPosition("0:01", "10:00"))
        compose.click(en.commonClose)
        compose.waitFor(en.detailResume)
        // With low-storage mode on, the file fetched to play it is gone once the player closes.
        compose.waitUntil(10_000) { StandInLibrary.fileIdOf(File(library, "Clips/Clip One.mp4")) !in StandInLibrary.downloaded }
        compose.runOnIdle { back.handleBack() }
        compose.waitFor(en.homeRowContinue)
        assertEquals(listOf("Clip One.mp4"), runBlocking { WatchedStore().resume.first().map { it.title } })
        // The Continue tile, with the time left, plays on from there.
        compose.onAllNodes(hasText(en.browseTimeLeft(""), substring = true) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        // Reaching 0:02 rather than starting again at 0:01 shows that the tile resumed from the
        // kept point.
        compose.waitFor(en.playerPosition("0:02", "10:00"))
    }

    @Test
    fun thePickedQualitysFileIsTheOneFetchedToPlay() {
        video("Sharp/Clip Sharp.mp4")
        // The sidecar lists 720 and 480; after 480p is picked, only Quality(file, 480)'s id may be
        // fetched, not the plain file's.
        File(library, "Sharp/Clip Sharp.txt").writeText("qualities=720,480\n")
        val file = File(library, "Sharp/Clip Sharp.mp4")
        compose.setContent { App(store, back) }
        compose.click("Clip Sharp")
        compose.click(en.detailCopyChange)
        compose.click(en.detailTelegramQuality("480p"))
        compose.click(en.commonPlay)
        compose.waitFor(en.playerSeek)
        assertTrue(StandInLibrary.fileIdOf(StandInLibrary.Quality(file, 480)) in StandInLibrary.downloaded)
        assertFalse(StandInLibrary.fileIdOf(file) in StandInLibrary.downloaded)
    }

    @Test
    fun anEpisodeEndingWithAutoplayOnPlaysTheNextAndRightClickTogglesWatched() {
        // Episode one lasts 6 seconds, so it ends within the waits below and autoplay moves on;
        // episode two lasts 600 seconds, so it is still playing when the list is read.
        video("Show Club/Show S01E01.mp4", seconds = 6)
        video("Show Club/Show S01E02.mp4", seconds = 600)
        compose.setContent { App(store, back) }
        compose.click(en.seriesEpisodesCount(2))
        compose.click(en.commonPlay)
        compose.waitFor(en.playerSeek)
        compose.click(en.playerEpisodes)
        compose.waitFor(en.playerAutoplay)
        compose.waitFor("S1 E2  ·  ${en.playerNext}")
        compose.waitFor("S1 E2  ·  ${en.playerPlaying}")
        assertEquals(listOf("Show S01E01.mp4"), watchedTitles())
        // A secondary-button press and release on the first S1 E1 node toggles its watched mark
        // off, emptying the list.
        compose.onAllNodes(hasText("S1 E1"))[0].performMouseInput { moveTo(center); press(MouseButton.Secondary); release(MouseButton.Secondary) }
        compose.waitUntil(10_000) { watchedTitles().isEmpty() }
    }

    @Test
    fun playAllPlaysAChatsAudioOldestFirst() {
        val now = System.currentTimeMillis()
        // First Song is 60,000 ms older and lasts 1 second, so Play All starts with it, finishes
        // it and moves on, leaving only it watched.
        video("Tunes/First Song.mp3", seconds = 1, at = now - 60_000)
        video("Tunes/Second Song.mp3", seconds = 600, at = now)
        runBlocking { store.setBrowseSection(BrowseSection.encode(BrowseSection.of(BrowseTab.Chats))) }
        compose.setContent { App(store, back) }
        compose.click("Tunes")
        compose.click(en.chatAudio)
        compose.waitFor("First Song")
        compose.click(en.chatPlayAll)
        compose.waitFor(en.playerSeek)
        compose.waitFor("Second Song")
        assertEquals(listOf("First Song.mp3"), watchedTitles())
    }

    @Test
    fun restingOnPlayStartsFetchingTheFile() {
        video("Warm/Warm Clip.mp4")
        val id = StandInLibrary.fileIdOf(File(library, "Warm/Warm Clip.mp4"))
        compose.setContent { App(store, back) }
        compose.click("Warm Clip")
        compose.waitFor(en.commonPlay)
        // Only a hover over Play, with no click; that alone must start fetching the file's id.
        compose.onAllNodes(hasText(en.commonPlay) and hasClickAction())[0].performMouseInput { moveTo(center) }
        compose.waitUntil(10_000) { id in StandInLibrary.downloaded }
    }

    @Test
    fun aFetchThatStopsBeforeItsEndShowsAFailureInsteadOfLoadingOn() {
        // 4 shl 20 is 4,194,304 bytes, a file large enough that its fetch is still running when
        // the partial file appears.
        val file = File(library, "Long/Clip Long.mp4").apply { parentFile.mkdirs(); writeBytes(ByteArray(4 shl 20)) }
        val id = StandInLibrary.fileIdOf(file)
        compose.setContent { App(store, back) }
        compose.click("Clip Long")
        compose.click(en.commonPlay)
        // The partial file shows up as tdlib/files/videos/<id>-Clip Long.mp4 once the fetch has
        // begun, so the cancel lands mid-fetch.
        compose.waitUntil(10_000) { File(DataHome.dir, "tdlib/files/videos/$id-Clip Long.mp4").isFile }
        runBlocking { Td.client.cancelDownloadFile(id, false) }
        compose.waitFor("download of $id failed")
    }
}
