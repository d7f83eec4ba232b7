/*
 * Checks the PIN lockout counting in PinAttempts, how SettingsStore stores and checks a PIN, the
 * PinPad screen dropping an old error, and digitOf's key mapping. wrong returns a new PinAttempts,
 * so the tests reassign it. The store keeps the PIN and its attempts in the settings file, and a
 * second SettingsStore opened on the same file reads them back.
 */
package com.telronix.ui.lock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telronix.data.PinAttempts
import com.telronix.data.PinCheck
import com.telronix.data.SettingsStore
import com.telronix.i18n.Translator
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class PinTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun wrongPinsAreFreeAtFirstThenWaitLongerEachTime() {
        var a = PinAttempts()
        // The first FREE − 1 wrong entries leave one free try and no wait.
        repeat(PinAttempts.FREE - 1) { a = a.wrong(0) }
        assertEquals(1, a.freeLeft)
        assertEquals(0, a.waitMs(0))
        a = a.wrong(0)
        // The FREE-th wrong entry starts a wait of FIRST_WAIT_MS, and the next one doubles it.
        // After 60 failures the wait is capped at LONGEST_WAIT_MS.
        assertEquals(PinAttempts.FIRST_WAIT_MS, a.waitMs(0))
        assertEquals(2 * PinAttempts.FIRST_WAIT_MS, a.wrong(0).waitMs(0))
        assertEquals(PinAttempts.LONGEST_WAIT_MS, PinAttempts(failed = 60).wrong(0).waitMs(0))
    }

    @Test
    fun theStoreChecksAHashedPinAndKeepsTheLockoutOverARestart() = runBlocking {
        val file = File(Files.createTempDirectory("telronix").toFile(), "settings.properties")
        val store = SettingsStore(file)
        assertEquals(PinCheck.NoPin, store.checkPin("1234"))
        store.setPin("1234")
        // The PIN itself must not appear in the settings file.
        assertTrue("1234" !in file.readText())
        // FREE wrong entries lead to a wait, and a store reopened on the file keeps it, answering
        // Waiting even for the right PIN.
        repeat(PinAttempts.FREE) { store.checkPin("0000") }
        val again = SettingsStore(file)
        assertTrue(again.checkPin("1234") is PinCheck.Waiting)
        assertTrue(again.pinAttemptsNow().waitMs(System.currentTimeMillis()) > 0)
    }

    @Test
    fun aRightPinForgetsTheWrongOnes() = runBlocking {
        val store = SettingsStore(File(Files.createTempDirectory("telronix").toFile(), "settings.properties"))
        store.setPin("1234")
        // A wrong check returns the updated attempts, and a right one resets them to a fresh
        // PinAttempts.
        assertEquals(PinAttempts.FREE - 1, (store.checkPin("9999") as PinCheck.Wrong).attempts.freeLeft)
        assertEquals(PinCheck.Right, store.checkPin("1234"))
        assertEquals(PinAttempts(), store.pinAttemptsNow())
    }

    @Test
    fun theNewPinPadAfterAWrongCheckStartsWithoutItsError() {
        val store = SettingsStore(File(Files.createTempDirectory("telronix").toFile(), "settings.properties"))
        runBlocking { store.setPin("1234") }
        var purpose by mutableStateOf(PinPurpose.Check)
        // When the check passes, the callback switches the pad to choosing a new PIN. Digits are
        // typed by clicking the on-screen number buttons.
        compose.setContent { PinPad(store, purpose, "PIN", onDone = { purpose = PinPurpose.Choose }, onCancel = null) }
        val wrong = Translator.english.lockWrong(PinAttempts.FREE - 1)
        fun type(code: String) = code.forEach { compose.onNodeWithText("$it").performClick() }
        type("9999")
        compose.waitUntil(5_000) { compose.onAllNodesWithText(wrong).fetchSemanticsNodes().isNotEmpty() }
        type("1234")
        compose.waitUntil(5_000) { purpose == PinPurpose.Choose }
        // The pad for choosing the PIN starts without the earlier wrong-PIN message.
        compose.onNodeWithText(wrong).assertDoesNotExist()
    }

    @Test
    fun digitsComeFromTheTopRowAndTheNumberPad() {
        // digitOf returns null for keys that are not digits.
        assertEquals('7', digitOf(Key.Seven))
        assertEquals('0', digitOf(Key.NumPad0))
        assertNull(digitOf(Key.A))
    }
}
