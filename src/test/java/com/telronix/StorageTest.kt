/*
 * Exercises Downloads, save to folder and free up space through App, over a Kept Clips chat whose
 * Clip One is 3000 bytes with a 50-second sidecar. downloadClipOne is the shared first half: it
 * opens the clip, downloads it, goes back and opens Downloads. Each test then checks the files
 * under tdlib/files/videos and OfflineDownloads.kept. empty() removes the chat, every kept
 * download, the videos folder, the history and the temporary settings folder.
 */
package com.telronix

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.telronix.data.DataHome
import com.telronix.data.HomeCache
import com.telronix.data.OfflineDownloads
import com.telronix.data.SettingsStore
import com.telronix.i18n.Translator
import com.telronix.ui.nav.BackStack
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** Downloads, save to folder and free up space through the shell. */
class StorageTest {
    @get:Rule
    val compose = createComposeRule()

    private val en = Translator.english
    private val library = File(TdKit.home, "library")
    private val dir = Files.createTempDirectory("telronix").toFile()
    private val store = SettingsStore(File(dir, "settings.properties"))
    private val back = BackStack()
    /**
     * Downloaded files land here, and the tests count and size them directly.
     */
    private val videos = File(DataHome.dir, "tdlib/files/videos")

    @Before
    fun library() {
        TdKit.signedIn()
        HomeCache.clear()
        File(DataHome.dir, "history.json").delete() // written as the last test's window went
        File(library, "Kept Clips").mkdirs()
        // Each byte is its index cut to a byte, e.g. index 300 gives 44, so the file holds 3000
        // bytes that are not all zero.
        File(library, "Kept Clips/Clip One.mp4").writeBytes(ByteArray(3000) { it.toByte() })
        File(library, "Kept Clips/Clip One.txt").writeText("duration=50\n")
        runBlocking {
            store.setSetupDone(true)
            store.setAllChats()
        }
    }

    @After
    fun empty() {
        File(library, "Kept Clips").deleteRecursively()
        runBlocking { OfflineDownloads.kept.value.forEach { OfflineDownloads.remove(it.fileId) } }
        videos.deleteRecursively()
        File(DataHome.dir, "history.json").delete()
        dir.deleteRecursively()
    }

    /** Clip One downloaded from its detail page, then the Downloads page open. */
    private fun downloadClipOne() {
        compose.setContent { App(store, back) }
        compose.click("Clip One")
        compose.waitFor(en.detailAbout)
        compose.click(en.detailRoundDownload)
        compose.waitFor(en.detailRoundDownloaded)
        compose.runOnIdle { back.handleBack() }
        compose.click(en.navDownloads)
        compose.waitFor(en.downloadsSaveToFolder)
    }

    @Test
    fun aDownloadFromTheDetailPageIsListedCompleteInTheDataFolderAndRemoved() {
        downloadClipOne()
        // single() fails unless exactly one file was written, and its 3000 bytes show it is
        // complete.
        val kept = videos.listFiles().orEmpty().single()
        assertEquals(3000L, kept.length())
        // The kept entry's path must be that same file.
        assertEquals(kept, OfflineDownloads.pathOf(OfflineDownloads.kept.value.single().fileId))
        compose.click(en.downloadsRemove)
        compose.waitFor(en.downloadsEmpty)
        assertFalse(kept.exists())
    }

    @Test
    fun saveToFolderCopiesTheVideoToTheNamedFolder() {
        downloadClipOne()
        val target = File(dir, "Saved")
        compose.click(en.downloadsSaveToFolder)
        compose.waitFor(en.downloadsSaveToFolderAsk)
        compose.onNode(hasSetTextAction()).performTextReplacement(target.path)
        compose.click(en.downloadsSaveToFolderChoose)
        compose.click(en.downloadsSaveToFolderStart)
        compose.waitFor(en.downloadsSaveToFolderSaved(1))
        val saved = target.listFiles().orEmpty().single()
        assertEquals("Clip One.mp4" to 3000L, saved.name to saved.length())
        compose.click(en.commonClose)
        // Played from the Downloads page, it is the same video: its own length, not the engine's ten minutes.
        compose.click(en.commonPlay)
        compose.waitFor(en.playerPosition("0:01", "0:50"))
        compose.click(en.commonClose)
    }

    @Test
    fun aDownloadTheFolderCouldNotTakeStaysEvenWhenItsRemovalWasAsked() {
        downloadClipOne()
        // An ordinary file stands at the target path, so no folder can be made there and nothing
        // is saved.
        val taken = File(dir, "taken").apply { writeText("") }
        compose.click(en.downloadsSaveToFolder)
        compose.waitFor(en.downloadsSaveToFolderAsk)
        compose.onNode(hasSetTextAction()).performTextReplacement(taken.path)
        compose.click(en.downloadsSaveToFolderChoose)
        compose.click(en.downloadsSaveToFolderRemove)
        compose.click(en.downloadsSaveToFolderStart)
        compose.waitFor(en.downloadsSaveToFolderSaved(0))
        compose.click(en.commonClose)
        // Although removal was picked, nothing was saved, so the entry stays done and its
        // 3000-byte file remains.
        assertTrue(OfflineDownloads.kept.value.single().done)
        assertEquals(3000L, videos.listFiles().orEmpty().single().length())
    }

    @Test
    fun freeUpSpaceInSettingsShowsTheFiguresAndRemovesThePickedFiles() {
        // A 5000-byte file in the videos folder with no kept download behind it; the review counts
        // it as 1 in its recent group.
        val played = File(videos.apply { mkdirs() }, "played.mp4").apply { writeBytes(ByteArray(5000)) }
        compose.setContent { App(store, back) }
        compose.click(en.settingsTitle)
        compose.waitFor(en.settingsStorage)
        compose.waitFor(en.downloadsOverviewUsing(""))
        compose.click(en.downloadsFreeUpSpace)
        compose.waitFor(en.downloadsReviewGroupRecent(1))
        // The review's labels follow a change of language.
        compose.runOnIdle { Translator.use(Translator.PSEUDO_TAG) }
        compose.waitFor(Translator.messages.downloadsReviewGroupRecent(1))
        compose.runOnIdle { Translator.use("en") }
        // The button and the freed note both show 5000 bytes as formatted by the English
        // formatter.
        compose.click(en.downloadsReviewFree(en.formatter.bytes(5000)))
        compose.waitFor(en.downloadsReviewFreed(en.formatter.bytes(5000)))
        assertFalse(played.exists())
        assertTrue(videos.listFiles().orEmpty().isEmpty())
    }
}
