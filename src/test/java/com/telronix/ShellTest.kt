/*
 * Checks shell pieces without the full App: BackStack's choice among BackHandlers, UiScaled's
 * density, and SettingsStore keeping values in a properties file. Each test builds only what it
 * needs, and settings files go in a temporary home folder.
 */
package com.telronix

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.junit4.createComposeRule
import com.telronix.data.SettingsStore
import com.telronix.data.UiScale
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.nav.BackStack
import com.telronix.ui.nav.LocalBackStack
import com.telronix.ui.theme.UiScaled
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class ShellTest {
    @get:Rule
    val compose = createComposeRule()

    private val home: File = Files.createTempDirectory("telronix").toFile()

    @Test
    fun backGoesToTheLatestEnabledHandler() {
        val stack = BackStack()
        val calls = mutableListOf<String>()
        // Held in Compose state, so setting it false recomposes the inner handler as disabled
        // before the second back.
        var innerOn by mutableStateOf(true)
        compose.setContent {
            androidx.compose.runtime.CompositionLocalProvider(LocalBackStack provides stack) {
                BackHandler { calls += "outer" }
                BackHandler(innerOn) { calls += "inner" }
            }
        }
        // The first back goes to the inner handler, registered last; with it disabled, the second
        // falls to the outer, giving inner then outer.
        compose.runOnIdle { assertTrue(stack.handleBack()) }
        innerOn = false
        compose.runOnIdle { assertTrue(stack.handleBack()) }
        assertEquals(listOf("inner", "outer"), calls)
    }

    @Test
    fun backWithNoHandlerIsNotClaimed() {
        assertFalse(BackStack().handleBack())
    }

    @Test
    fun uiScaleMultipliesTheDensity() {
        var base = 0f
        var scaled = 0f
        compose.setContent {
            base = LocalDensity.current.density
            UiScaled(UiScale.Large) { scaled = LocalDensity.current.density }
        }
        // Density inside UiScaled must equal the outer density times Large's factor, within 0.001.
        compose.runOnIdle { assertEquals(base * UiScale.Large.factor, scaled, 0.001f) }
    }

    @Test
    fun settingsAreKeptByANewStore() = runBlocking {
        val file = File(home, "settings.properties")
        SettingsStore(file).setUiScale(UiScale.Larger)
        assertEquals(UiScale.Larger, SettingsStore(file).uiScale.first())
        // A file that was never written yields UiScale.Default.
        assertEquals(UiScale.Default, SettingsStore(File(home, "none.properties")).uiScale.first())
    }
}
