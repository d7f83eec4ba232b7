/*
 * Tests the start lock and the PIN settings through the App shell over a temporary settings file.
 * The first test stores a PIN through the store and unlocks with it. The second sets, changes and
 * removes the PIN through the UI, checking the store's flow and the pinHash entry in the file
 * itself. Each digit is entered by clicking the button that shows it.
 */
package com.telronix

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.telronix.data.SettingsStore
import com.telronix.i18n.Translator
import com.telronix.ui.nav.BackStack
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** The app lock at start and the PIN settings, through the shell. */
class AppLockTest {
    @get:Rule
    val compose = createComposeRule()

    private val en = Translator.english
    private val file = File(Files.createTempDirectory("telronix").toFile(), "settings.properties")
    private val store = SettingsStore(file)

    /** The PIN's hash as the settings file holds it. */
    private fun pinHash() = java.util.Properties().apply { file.inputStream().use(::load) }.getProperty("pinHash")

    @Before
    fun signedIn() {
        TdKit.signedIn()
        runBlocking {
            store.setSetupDone(true)
            store.setAllChats()
        }
    }

    /**
     * Matches substrings and only text, unlike the shared waitFor, with a shorter 10 s limit.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithText expects one match, so the click fails if two nodes show the same exact
        // text.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun enter(pin: String) = pin.forEach { click(it.toString()) }

    @Test
    fun aSetPinLocksTheStartUntilTheRightOne() {
        runBlocking { store.setPin("1234") }
        compose.setContent { App(store, BackStack()) }
        waitFor(en.lockEnterPin)
        enter("0000")
        // A wrong PIN must bring up the lockWrong message with the count 4 before the right one is
        // tried.
        waitFor(en.lockWrong(4))
        enter("1234")
        waitFor(en.settingsTitle)
    }

    @Test
    fun thePinIsSetChangedAndRemovedFromSettings() {
        compose.setContent { App(store, BackStack()) }
        click(en.settingsTitle)
        click(en.settingsPinSet)
        enter("1234")
        waitFor(en.lockRepeatPin)
        enter("1234")
        // pinSet turning true means the first PIN was entered and repeated, so the hash read next
        // is the stored one.
        compose.waitUntil(10_000) { runBlocking { store.pinSet.first() } }
        val first = pinHash()
        click(en.settingsPinChange)
        // A change asks for the current PIN first; 5678 is then entered as the new PIN and again
        // as its repeat.
        enter("1234")
        waitFor(en.lockChoosePin)
        enter("5678")
        enter("5678")
        // pinSet is already true here, so only a change in the stored hash shows that the new PIN
        // was saved.
        compose.waitUntil(10_000) { pinHash() != first }
        // A store read from the file, as after a restart.
        assertEquals(com.telronix.data.PinCheck.Right, runBlocking { SettingsStore(file).checkPin("5678") })
        click(en.settingsPinRemove)
        enter("5678")
        compose.waitUntil(10_000) { !runBlocking { store.pinSet.first() } }
        assertFalse(runBlocking { store.pinSet.first() })
        // With no PIN stored, checkPin reports NoPin rather than a wrong PIN.
        assertEquals(com.telronix.data.PinCheck.NoPin, runBlocking { store.checkPin("5678") })
    }
}
