package com.telronix

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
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
    private val videos = File(DataHome.dir, "tdlib/files/videos")

    @Before
    fun library() {
        TdKit.signedIn()
        HomeCache.clear()
        File(library, "Clips").mkdirs()
        File(library, "Clips/Clip One.mp4").writeBytes(ByteArray(3000) { it.toByte() })
        runBlocking {
            store.setSetupDone(true)
            store.setAllChats()
        }
    }

    @After
    fun empty() {
        File(library, "Clips").deleteRecursively()
        runBlocking { OfflineDownloads.kept.value.forEach { OfflineDownloads.remove(it.fileId) } }
        videos.deleteRecursively()
        dir.deleteRecursively()
    }

    private fun waitFor(text: String) = try {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError(compose.onRoot().printToString(), e)
    }

    private fun click(text: String) {
        waitFor(text)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Clip One downloaded from its detail page, then the Downloads page open. */
    private fun downloadClipOne() {
        compose.setContent { App(store, back) }
        click("Clip One")
        waitFor(en.detailAbout)
        click(en.detailRoundDownload)
        waitFor(en.detailRoundDownloaded)
        compose.runOnIdle { back.handleBack() }
        click(en.navDownloads)
        waitFor(en.downloadsSaveToFolder)
    }

    @Test
    fun aDownloadFromTheDetailPageIsListedCompleteInTheDataFolderAndRemoved() {
        downloadClipOne()
        val kept = videos.listFiles().orEmpty().single()
        assertEquals(3000L, kept.length())
        assertEquals(kept, OfflineDownloads.pathOf(OfflineDownloads.kept.value.single().fileId))
        click(en.downloadsRemove)
        waitFor(en.downloadsEmpty)
        assertFalse(kept.exists())
    }

    @Test
    fun saveToFolderCopiesTheVideoToTheNamedFolder() {
        downloadClipOne()
        val target = File(dir, "Saved")
        click(en.downloadsSaveToFolder)
        waitFor(en.downloadsSaveToFolderAsk)
        compose.onNode(hasSetTextAction()).performTextReplacement(target.path)
        click(en.downloadsSaveToFolderChoose)
        click(en.downloadsSaveToFolderStart)
        waitFor(en.downloadsSaveToFolderSaved(1))
        val saved = target.listFiles().orEmpty().single()
        assertEquals("Clip One.mp4" to 3000L, saved.name to saved.length())
        click(en.commonClose)
    }

    @Test
    fun freeUpSpaceInSettingsShowsTheFiguresAndRemovesThePickedFiles() {
        val played = File(videos.apply { mkdirs() }, "played.mp4").apply { writeBytes(ByteArray(5000)) }
        compose.setContent { App(store, back) }
        click(en.settingsTitle)
        waitFor(en.settingsStorage)
        waitFor(en.downloadsOverviewUsing(""))
        click(en.downloadsFreeUpSpace)
        waitFor(en.downloadsReviewGroupRecent(1))
        click(en.downloadsReviewFree(en.formatter.bytes(5000)))
        waitFor(en.downloadsReviewFreed(en.formatter.bytes(5000)))
        assertFalse(played.exists())
        assertTrue(videos.listFiles().orEmpty().isEmpty())
    }
}
