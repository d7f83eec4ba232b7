package com.telronix

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import com.telronix.data.DataHome
import com.telronix.data.HomeCache
import com.telronix.data.SettingsStore
import com.telronix.i18n.Translator
import com.telronix.ui.nav.BackStack
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** Casting through the shell: a playing video moved to a device on the network, its remote, and back. */
class CastTest {
    @get:Rule
    val compose = createComposeRule()

    private val en = Translator.english
    private val library = File(TdKit.home, "library")
    private val store = SettingsStore(File(Files.createTempDirectory("telronix").toFile(), "settings.properties"))

    @Before
    fun library() {
        TdKit.signedIn()
        HomeCache.clear()
        runBlocking {
            store.setSetupDone(true)
            store.setAllChats()
        }
        File(library, "Casting/Cast Clip.mp4").apply { parentFile.mkdirs(); writeBytes(ByteArray(100)) }
    }

    @After
    fun empty() {
        File(library, "Casting").deleteRecursively()
        File(DataHome.dir, "history.json").delete()
    }

    private fun found(text: String): SemanticsMatcher = hasText(text, substring = true) or hasContentDescription(text)

    private fun waitFor(text: String, present: Boolean = true) = try {
        compose.waitUntil(20_000) { compose.onAllNodes(found(text)).fetchSemanticsNodes().isNotEmpty() == present }
    } catch (e: Throwable) {
        throw AssertionError(compose.onRoot().printToString(), e)
    }

    private fun click(text: String) {
        waitFor(text)
        compose.onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun aVideoMovedToADeviceIsDrivenByTheRemoteAndComesBackHere() {
        val tv = "Living Room TV"
        compose.setContent { App(store, BackStack()) }
        click("Cast Clip")
        click(en.commonPlay)
        waitFor(en.playerSeek)
        click(en.castButton)
        click(tv)
        waitFor(en.castPlaying(tv))
        waitFor(en.playerPosition("0:02", "10:00"))
        click(en.playerPause)
        waitFor(en.castPaused(tv))
        compose.onNode(hasContentDescription(en.playerSeek)).performSemanticsAction(SemanticsActions.SetProgress) { it(300_000f) }
        waitFor(en.playerPosition("5:00", "10:00"))
        click(en.castPlayHere)
        waitFor(en.castPlayHere, present = false)
        waitFor(en.playerPosition("5:01", "10:00"))
    }
}
