package com.telronix

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performSemanticsAction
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
    /**
     * This is the folder TdKit set as telronix.library, so files written here appear as library
     * chats.
     */
    private val library = File(TdKit.home, "library")
    private val store = SettingsStore(File(Files.createTempDirectory("telronix").toFile(), "settings.properties"))

    @Before
    fun library() {
        TdKit.signedIn()
        // Clears what earlier tests left in HomeCache.
        HomeCache.clear()
        runBlocking {
            store.setSetupDone(true)
            store.setAllChats()
        }
        // The shell lists the clip as "Cast Clip". Its 100 zero bytes give no known length, so the
        // engine falls back to 10:00.
        File(library, "Casting/Cast Clip.mp4").apply { parentFile.mkdirs(); writeBytes(ByteArray(100)) }
    }

    @After
    fun empty() {
        File(library, "Casting").deleteRecursively()
        // Removes the history.json under DataHome.dir so the next test starts without it.
        File(DataHome.dir, "history.json").delete()
    }

    @Test
    fun aVideoMovedToADeviceIsDrivenByTheRemoteAndComesBackHere() {
        val tv = "Living Room TV"
        compose.setContent { App(store, BackStack()) }
        compose.click("Cast Clip")
        compose.click(en.commonPlay)
        compose.waitFor(en.playerSeek)
        compose.click(en.castButton)
        compose.click(tv)
        compose.waitFor(en.castPlaying(tv))
        // About two seconds into the 10:00 default length shows the device clock is running.
        compose.waitFor(en.playerPosition("0:02", "10:00"))
        compose.click(en.playerPause)
        compose.waitFor(en.castPaused(tv))
        // The seek bar takes milliseconds, so 300 000 is 5 minutes and the device shows 5:00 of
        // 10:00.
        compose.onNode(hasContentDescription(en.playerSeek)).performSemanticsAction(SemanticsActions.SetProgress) { it(300_000f) }
        compose.waitFor(en.playerPosition("5:00", "10:00"))
        compose.click(en.castPlayHere)
        compose.waitFor(en.castPlayHere, present = false)
        // 5:01 shows that local playback took over from the device's 5:00 and is running again.
        compose.waitFor(en.playerPosition("5:01", "10:00"))
    }
}
