/*
 * Drives first-run setup, the settings screen, crash-report consent and the privacy QR, through
 * App or the single CrashReportsQuestion composable. Each test instance has its own settings file,
 * and start renders App over a store on it with a fresh BackStack. Results are read through new
 * SettingsStore instances on the same file, as the next start would read them. The translator is
 * reset to English after each test, because one test switches language.
 */
package com.telronix

import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.telronix.data.DataHome
import com.telronix.data.SettingsStore
import com.telronix.data.ThemeChoice
import com.telronix.i18n.Translator
import com.telronix.platform.CrashReports
import com.telronix.ui.nav.BackStack
import com.telronix.ui.onboarding.CrashReportsQuestion
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** The first-run jobs, through the shell as Main joins it. */
class FirstRunTest {
    @get:Rule
    val compose = createComposeRule()

    private val file = File(Files.createTempDirectory("telronix").toFile(), "settings.properties")
    private val en = Translator.english

    @Before
    fun signedIn() = TdKit.signedIn()

    @After
    fun english() = Translator.use("en")

    /**
     * The store parameter lets a test set values before App starts; by default a new store is
     * opened on the same file.
     */
    private fun start(store: SettingsStore = SettingsStore(file)) =
        compose.setContent { App(store, BackStack()) }

    private fun click(text: String) {
        // Waits until at least one node carries the text; onNodeWithText below then requires
        // exactly one.
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount(text) > 0 }
        val node = compose.onNodeWithText(text)
        runCatching { node.performScrollTo() } // only rows in a scrolling list need it
        node.performClick()
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size

    @Test
    fun setupSavesEachAnswerAndIsDoneForGood() {
        start()
        click(en.themeDark)
        click(en.setupNext)
        click(en.setupPerformanceLighter)
        click(en.setupNext)
        click(en.setupDone)
        compose.waitUntil(5_000) { runBlocking { SettingsStore(file).setupDone.first() } }
        val kept = SettingsStore(file)
        runBlocking {
            assertEquals(ThemeChoice.Dark, kept.themeChoice.first())
            assertEquals(true, kept.lighterPictures.first())
        }
        // The settings screen follows, and setup can be run again from it.
        click(en.settingsTitle)
        click(en.settingsWalkthrough)
        compose.onNodeWithText(en.setupAppearanceTitle).assertExists()
    }

    @Test
    fun deviceStepApplyGoesOnToTheNextStep() {
        // The telronix.deviceFit property is read while the device step is shown and is cleared
        // right after reaching it, so later tests start without it.
        System.setProperty("telronix.deviceFit", "both")
        val store = SettingsStore(file)
        start(store)
        click(en.setupNext)
        System.clearProperty("telronix.deviceFit")
        click(en.deviceApply)
        click(en.setupNext)
        // Apply followed by Next must turn on lowStorageMode and land on step 3 of 4.
        compose.waitUntil(5_000) { runBlocking { store.lowStorageMode.first() } }
        compose.onNodeWithText(en.setupStep(3, 4)).assertExists()
    }

    @Test
    fun skipAllEndsSetup() {
        start()
        // Skip all must mark setup done, with the tour entry then offered in Settings.
        click(en.setupSkipAll)
        compose.waitUntil(5_000) { runBlocking { SettingsStore(file).setupDone.first() } }
        click(en.settingsTitle)
        compose.onNodeWithText(en.settingsShowTour).assertExists()
    }

    @Test
    fun settingsScreenSwitchesLanguageAndOpensTheTour() {
        val store = SettingsStore(file)
        runBlocking { store.setSetupDone(true) }
        start(store)
        click(en.settingsTitle)
        // Picking the pseudo-language switches Translator to the en-XA tag; strings are then read
        // from Translator.messages, because the English ones no longer match what is shown.
        click(com.telronix.ui.onboarding.Onboarding.PSEUDO_NAME)
        compose.waitUntil(5_000) { Translator.messages.tag == "en-XA" }
        val pseudo = Translator.messages.settingsShowTour
        click(pseudo)
        compose.onNodeWithText(Translator.messages.tourVideosTitle).assertExists()
    }

    @Test
    fun crashReportsFollowTheSavedConsentAtStart() {
        val store = SettingsStore(file)
        runBlocking { store.setSetupDone(true); store.setCrashReports(true) }
        val reports = File(DataHome.dir, "crash-reports").apply { deleteRecursively() }
        start(store)
        // Each try throws an uncaught error on a new thread and joins it; the wait ends once
        // crash-reports holds a file, showing that the saved consent turned reporting on at start.
        // list() returns null for a missing folder, hence orEmpty.
        compose.waitUntil(5_000) { Thread { error("at start") }.apply { start(); join() }; reports.list().orEmpty().isNotEmpty() }
        // Turns reporting back off once the report has been seen.
        CrashReports.enable(false)
    }

    @Test
    fun privacyShowsTheAddressAsQrWithoutABrowser() {
        compose.setContent {
            // A UriHandler whose openUri throws, as when no browser is present; the privacy link
            // must then show a QR image with updateQrFor(settingsQrPrivacyPage) as its
            // description.
            CompositionLocalProvider(LocalUriHandler provides object : UriHandler {
                override fun openUri(uri: String) = error("no browser")
            }) { CrashReportsQuestion(on = false, onToggle = {}) }
        }
        compose.onNodeWithText(en.setupCrashPrivacy).performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasContentDescription(en.updateQrFor(en.settingsQrPrivacyPage)))
                .fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription(en.updateQrFor(en.settingsQrPrivacyPage)).assertExists()
    }
}
