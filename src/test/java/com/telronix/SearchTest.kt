package com.telronix

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTextInput
import com.telronix.data.SettingsStore
import com.telronix.i18n.Translator
import com.telronix.ui.nav.BackStack
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** The search across chats through the shell, over the stand-in's library. */
class SearchTest {
    @get:Rule
    val compose = createComposeRule()

    private val en = Translator.english
    private val chat = File(TdKit.home, "library/Harbour Films")
    private val dir = Files.createTempDirectory("telronix").toFile()
    private val store = SettingsStore(File(dir, "settings.properties"))

    @Before
    fun library() {
        TdKit.signedIn()
        chat.mkdirs()
        File(chat, "Moonlit Harbour (2020).mp4").writeBytes(ByteArray(100))
        File(chat, "Other Film.mp4").writeBytes(ByteArray(100))
        runBlocking {
            store.setSetupDone(true)
            store.setAllChats()
        }
    }

    @After
    fun empty() {
        chat.deleteRecursively()
    }

    @Test
    fun aTypedQueryFindsAVideoByNameKeepsTheSearchAndOpensItsPage() {
        compose.setContent { App(store, BackStack()) }
        compose.click(en.commonSearch)
        compose.onNode(hasSetTextAction()).performTextInput("moonlit")
        compose.waitFor("Moonlit Harbour")
        assertTrue(compose.onAllNodes(hasText("Other Film")).fetchSemanticsNodes().isEmpty())
        // The search is kept once its results have stood a moment.
        compose.waitUntil(10_000) { runBlocking { store.recentSearches.first() } == listOf("moonlit") }
        compose.click("Moonlit Harbour")
        compose.waitFor(en.detailAbout)
    }
}
