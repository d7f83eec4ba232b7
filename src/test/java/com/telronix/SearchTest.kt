package com.telronix

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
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

    private fun waitFor(text: String) = try {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError(compose.onRoot().printToString(), e)
    }

    private fun click(text: String) {
        waitFor(text)
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun aTypedQueryFindsAVideoByNameKeepsTheSearchAndOpensItsPage() {
        compose.setContent { App(store, BackStack()) }
        click(en.commonSearch)
        compose.onNode(hasSetTextAction()).performTextInput("moonlit")
        waitFor("Moonlit Harbour")
        assertTrue(compose.onAllNodes(hasText("Other Film")).fetchSemanticsNodes().isEmpty())
        // The search is kept once its results have stood a moment.
        compose.waitUntil(10_000) { runBlocking { store.recentSearches.first() } == listOf("moonlit") }
        click("Moonlit Harbour")
        waitFor(en.detailAbout)
    }
}
