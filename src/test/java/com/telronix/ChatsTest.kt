/*
 * Drives the whole App composable through Compose UI tests over chat folders on disk, covering the
 * required chat picker, the chats page filters, the kids lock and a single chat's video page.
 * Before each test, folders under TdKit.home's library get a set number of video files, and a
 * fresh settings file is marked set up with the Chats tab as the start section. After each test,
 * those folders (plus Delta), the AddChatsState flag and history.json are removed, so no test sees
 * another's state. Each test renders App, waits for English translator strings, clicks them
 * through semantics actions, and reads the store back to check what was saved.
 */
package com.telronix

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.telronix.data.AddedChat
import com.telronix.data.AddedMode
import com.telronix.data.DataHome
import com.telronix.data.SettingsStore
import com.telronix.data.WatchedStore
import com.telronix.data.recordItem
import com.telronix.i18n.Translator
import com.telronix.ui.browse.AddChatsState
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
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** The chat jobs through the shell, over the stand-in's library of chats. */
class ChatsTest {
    @get:Rule
    val compose = createComposeRule()

    private val en = Translator.english
    private val library = File(TdKit.home, "library")
    /**
     * Each test instance gets its own temporary directory and settings file, so saved picks and
     * modes from one test never reach another.
     */
    private val store = SettingsStore(File(Files.createTempDirectory("telronix").toFile(), "settings.properties"))
    /**
     * Folder name to number of video files; the picker counts awaited later, pickerCountAbout(25)
     * and pickerCountAbout(3), come from Beta's 25 and Alpha's 3.
     */
    private val chats = mapOf("Alpha" to 3, "Beta" to 25, "Gamma" to 0)

    @Before
    fun library() {
        TdKit.signedIn()
        chats.forEach { (name, videos) ->
            val dir = File(library, name).apply { mkdirs() }
            // Each file is 100 zero bytes; the tests check only names and counts, never contents.
            repeat(videos) { File(dir, "video $it.mp4").writeBytes(ByteArray(100)) }
        }
        // The groups filter test expects Gamma, the only folder with this .group file, to stay
        // listed while Alpha disappears.
        File(library, "Gamma/.group").createNewFile()
        runBlocking {
            store.setSetupDone(true)
            // The start section is stored in BrowseSection's encoded string form, the same form
            // the store hands back.
            store.setBrowseSection(BrowseSection.encode(BrowseSection.of(BrowseTab.Chats)))
        }
    }

    @After
    fun empty() {
        (chats.keys + "Delta").forEach { File(library, it).deleteRecursively() }
        // AddChatsState.open lives outside the compose rule, so it is reset here to keep a picker
        // opened by one test from showing in the next.
        AddChatsState.open = false
        // Watch history under DataHome.dir outlives the test, so the records the continue-watching
        // test saves are deleted here.
        File(DataHome.dir, "history.json").delete()
    }

    /**
     * Chat id that StandInLibrary gives a folder name; it builds the expected AddedChat values and
     * the kids-lock sets.
     */
    private fun id(name: String) = StandInLibrary.idOf(name)

    private fun waitFor(text: String) = try {
        // Polls for up to 20 s until any node carries exactly this text.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        // Catches Throwable so the timeout is also caught, then rethrows it with the printed
        // semantics tree as the message, which shows what was on screen when the wait failed.
        throw AssertionError(compose.onRoot().printToString(), e)
    }

    private fun click(text: String) {
        waitFor(text)
        // onNodeWithText needs exactly one match, so this fails if the text is shown more than
        // once; tests with repeated texts index onAllNodes instead.
        compose.onNodeWithText(text).click()
    }

    /**
     * Runs the node's OnClick semantics action directly rather than sending pointer input.
     */
    private fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun theRequiredPickerCountsRecommendsAndSavesThePicks() {
        compose.setContent { App(store, BackStack()) }
        waitFor(en.pickerGateTitle)
        waitFor(en.pickerCountAbout(25))
        // The band heading is matched in upper case, the form in which the test expects it on
        // screen.
        waitFor(en.pickerBandRecommended.uppercase())
        click("Alpha")
        click("Beta")
        click(en.commonDone)
        waitFor(en.settingsTitle)
        val saved = runBlocking { store.addedChats.first() }
        assertEquals(AddedMode.Picked, saved.mode)
        // Compared as sets, so the order in which the picks were saved does not matter.
        assertEquals(setOf(AddedChat(id("Alpha"), "Alpha"), AddedChat(id("Beta"), "Beta")), saved.chats.toSet())
    }

    @Test
    fun leavingTheRequiredPickerWithNothingTickedTakesAllChats() {
        val back = BackStack()
        compose.setContent { App(store, back) }
        waitFor(en.pickerGateTitle)
        // handleBack is called on the UI thread once composition is idle.
        compose.runOnIdle { back.handleBack() }
        waitFor(en.settingsTitle)
        assertEquals(AddedMode.All, runBlocking { store.addedChats.first() }.mode)
    }

    @Test
    fun theChatsPageFiltersSortsAndOpensThePickerFromSettings() {
        // Only Beta is added; the chats page still lists Alpha, and the picker row later reads
        // pickerRowDetail(1).
        runBlocking { store.setAddedChats(listOf(AddedChat(id("Beta"), "Beta"))) }
        compose.setContent { App(store, BackStack()) }
        waitFor("Alpha")
        click(en.browseFilterGroups)
        // Waits for Alpha to disappear rather than asserting at once, because the filtered list
        // recomposes after the click.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Alpha")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Gamma").assertExists()
        // A chat renamed on the service is renamed in the list.
        File(library, "Gamma/.title").writeText("Gamma Group")
        waitFor("Gamma Group")
        click(en.browseFilterAllChats)
        // Several nodes carry the settings title, so the first clickable one in tree order is
        // clicked.
        compose.onAllNodes(hasText(en.settingsTitle) and hasClickAction())[0].click()
        waitFor(en.pickerRowDetail(1))
        compose.onAllNodes(hasText(en.pickerChooseChats) and hasClickAction())[0].click()
        waitFor(en.commonBack)
        // The chooser lists Alpha with its three videos as pickerCountAbout(3).
        waitFor(en.pickerCountAbout(3))
    }

    @Test
    fun theKidsLockHidesEveryOtherChat() {
        runBlocking {
            store.setAllChats()
            store.setKidsChats(setOf(id("Gamma")))
        }
        compose.setContent { App(store, BackStack()) }
        waitFor("Gamma")
        // Waits for idle so the zero counts below are taken from a settled frame.
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(hasText("Alpha")).fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodes(hasText("Beta")).fetchSemanticsNodes().size)
        // An empty chat says the plain empty text.
        click("Gamma")
        waitFor(en.browseNoPlayableVideos)
    }

    @Test
    fun theKidsLockIsSetAndTurnedOffInSettings() {
        runBlocking { store.setAllChats() }
        val back = BackStack()
        compose.setContent { App(store, back) }
        waitFor("Beta")
        compose.onAllNodes(hasText(en.settingsTitle) and hasClickAction())[0].click()
        click(en.settingsKidsLockChoose)
        click("Alpha")
        click("Gamma")
        click(en.settingsKidsLockSave)
        waitFor(en.settingsKidsLockOn(2))
        compose.runOnIdle { back.handleBack() }
        waitFor("Alpha")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Beta")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Gamma").assertExists()
        compose.onAllNodes(hasText(en.settingsTitle) and hasClickAction())[0].click()
        click(en.settingsKidsLockTurnOff)
        waitFor(en.settingsKidsLockOff)
        compose.runOnIdle { back.handleBack() }
        waitFor("Beta")
    }

    @Test
    fun theKidsLockKeepsContinueWatchingToTheAllowedChats() {
        // Gamma and Delta each get one clip; Delta is not in the chats map, so mkdirs creates its
        // folder here, and it is removed after the test.
        listOf("Gamma", "Delta").forEach { File(library, "$it/$it clip.mp4").apply { parentFile.mkdirs() }.writeBytes(ByteArray(100)) }
        runBlocking {
            store.setAllChats()
            store.setKidsChats(setOf(id("Gamma")))
            // Home is the start section, so the continue row is the first thing shown.
            store.setBrowseSection(BrowseSection.encode(BrowseSection.of(BrowseTab.Home)))
            // A new WatchedStore saves a point for each clip, putting both in the history; the
            // kids lock must then hide Delta's.
            listOf("Gamma", "Delta").forEach { WatchedStore().savePoint(recordItem(id(it), 1L shl 20, "$it clip.mp4"), 20_000, 60_000) }
        }
        compose.setContent { App(store, BackStack()) }
        waitFor(en.homeRowContinue)
        waitFor("Gamma clip")
        // The time-left text is built with an empty argument and matched as a substring, so it
        // counts every tile showing time left; exactly one is expected.
        assertEquals(1, compose.onAllNodes(hasText(en.browseTimeLeft(""), substring = true)).fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodes(hasText("Delta clip")).fetchSemanticsNodes().size)
        click(en.navHistory)
        waitFor(en.browseTabContinue)
        waitFor("Gamma clip")
        assertEquals(0, compose.onAllNodes(hasText("Delta clip")).fetchSemanticsNodes().size)
    }

    @Test
    fun aChatsPageListsSortsAndPagesItsVideosAndShowsItsAudio() {
        val delta = File(library, "Delta").apply { mkdirs() }
        val start = System.currentTimeMillis() - 1_000_000
        // Sixty clips with two-digit numbers, modified one second apart, make clip 60 the newest
        // and clip 01 the oldest, so newest-first shows clip 60 before clip 01.
        for (i in 1..60) File(delta, "clip %02d.mp4".format(i)).apply { writeBytes(ByteArray(10)); setLastModified(start + i * 1000L) }
        // The song is older than every clip and is expected under the Audio tab, not among the
        // videos.
        File(delta, "song.mp3").apply { writeBytes(ByteArray(10)); setLastModified(start) }
        runBlocking { store.setAllChats() }
        compose.setContent { App(store, BackStack()) }
        click("Delta")
        waitFor("clip 60")
        // A video posted while the page is open shows up.
        File(delta, "clip 61.mp4").writeBytes(ByteArray(10))
        waitFor("clip 61")
        // The service's second page comes as the grid nears its end.
        compose.waitUntil(20_000) {
            // performScrollToNode throws until the list holds a matching item; runCatching turns
            // each try into a boolean, so waitUntil keeps retrying while more pages load.
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("clip 01")) }.isSuccess
        }
        compose.onNodeWithText(en.chatAudio).click()
        waitFor("song")
        compose.onNodeWithText(en.chatVideos).click()
        click(en.chatSortAndFilter)
        // Oldest first puts clip 01 at index 0; the wait scrolls there and checks that it is
        // composed.
        click(en.gridSortOldest)
        compose.waitUntil(10_000) {
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0) }.isSuccess &&
                compose.onAllNodes(hasText("clip 01")).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
