/*
 * Checks the About page reached from the settings and the update prompt shown at start. Each test
 * signs the shared Td in, marks setup done and builds the App shell over its own temporary
 * settings file. The feed tests write a release JSON into the same temporary folder and serve it
 * from a loopback StandInUpdates before the shell is composed. After each test the server is
 * stopped, the feed property is cleared and the folder is deleted.
 */
package com.telronix

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import com.telronix.data.SettingsStore
import com.telronix.i18n.Translator
import com.telronix.stubs.StandInUpdates
import com.telronix.ui.nav.BackStack
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** About from the settings, and the update prompt at start. */
class AboutTest {
    @get:Rule
    val compose = createComposeRule()

    private val en = Translator.english
    private val dir = Files.createTempDirectory("telronix").toFile()
    private val store = SettingsStore(File(dir, "settings.properties"))
    private val feed = File(dir, "update-feed.json")
    /**
     * Stays null in tests that start no feed, so the cleanup stops a server only when one was
     * started.
     */
    private var updates: StandInUpdates? = null

    @Before
    fun signedIn() {
        TdKit.signedIn()
        runBlocking {
            store.setSetupDone(true)
            store.setAllChats()
        }
    }

    @After
    fun empty() {
        updates?.stop()
        // pointSettings set this property, and clearing it keeps the next test from being pointed
        // at a stopped server.
        System.clearProperty("telronix.updateFeed")
        dir.deleteRecursively()
    }

    /** Starts the shell with a feed that offers [version]. */
    private fun startWithFeed(version: String) {
        feed.writeText("""{"version": "$version", "page": "https://telronix.example/releases", "notes": ["First point", "Second point"]}""")
        // The server reads the feed file on each request, so the file must be written first.
        // pointSettings must run before setContent so the shell finds the address when it starts.
        updates = StandInUpdates(feed).apply { pointSettings() }
        compose.setContent { App(store, BackStack()) }
    }

    @Test
    fun aboutShowsTheNoticesAndTheSupportButton() {
        compose.setContent { App(store, BackStack()) }
        compose.click(en.settingsTitle)
        compose.click(en.aboutTitle)
        compose.waitFor("Third-party notices")
        compose.waitFor(en.aboutSupport)
    }

    @Test
    fun aNewerReleaseIsOfferedWithItsPointsUntilNotNow() {
        startWithFeed("9.0.0")
        compose.waitFor(en.updateTitle("9.0.0"))
        compose.waitFor("Second point")
        compose.click(en.updateNotNow)
        compose.waitFor("Second point", present = false)
    }

    @Test
    fun anOlderReleaseIsNotOffered() {
        startWithFeed("0.9.0")
        // Waits until the feed has been fetched at least once, so a missing prompt can't simply
        // mean that the check has not run yet.
        compose.waitUntil(20_000) { updates!!.requests > 0 }
        compose.waitFor(en.settingsTitle)
        // The sleep and idle wait give a late answer time to reach the UI before the test checks
        // that none of the release points is shown.
        Thread.sleep(500)
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasText("First point")).fetchSemanticsNodes().isEmpty())
    }
}
