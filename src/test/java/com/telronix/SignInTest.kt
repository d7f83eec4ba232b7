/*
 * Drives sign-in, sign-out and proxy screens through App, using the shared TdKit.settings and one
 * BackStack. JsonClient's helpers supply the last login code, confirm a QR scan and end the
 * session from elsewhere. Setup marks setup done and deletes the library's .password file, so only
 * a test that writes it meets a password step. The local waitFor and click match text only, unlike
 * the ShellKit helpers that also match content descriptions. Each test calls signedIn or signedOut
 * before showing the app.
 */
package com.telronix

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.telronix.data.AuthState
import com.telronix.data.Td
import com.telronix.i18n.Translator
import com.telronix.ui.connect.ProxyScreenState
import com.telronix.ui.nav.BackStack
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.drinkless.tdlib.JsonClient
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** Sign-in, session and proxy jobs, through the shell over the messaging-service stand-in. */
class SignInTest {
    @get:Rule
    val compose = createComposeRule()

    private val en = Translator.english

    @Before
    fun start() {
        runBlocking { TdKit.settings.setSetupDone(true) }
        // Without this delete, the password file written by the phone test would add a password
        // step to later sign-ins.
        File(TdKit.home, "library/.password").delete()
    }

    private val back = BackStack()

    private fun show() = compose.setContent { App(TdKit.settings, back) }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for exactly this text and then clicks it; onNodeWithText fails if more than one node
     * matches.
     */
    private fun click(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun phoneSignInShowsTheServiceErrorThenAsksThePassword() {
        TdKit.signedOut()
        // Writing this file makes the account ask for a password after the code, and the same text
        // is typed at that step.
        File(TdKit.home, "library/.password").writeText("hunter2\n")
        show()
        click(en.loginWithPhone)
        waitFor(en.loginPhoneTitle)
        // A +1 number shows grouped as the service lays it out.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("+1")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("4169671111")
        compose.waitFor("416 967 1111")
        // The number as Continue sends it; the phone fields' rules have tests of their own.
        runBlocking { Td.sendPhone(TdKit.PHONE) }
        waitFor(en.loginCodeTitle)
        // A wrong code comes first, so the service's error shows before JsonClient.lastCode's code
        // replaces it.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("00000")
        waitFor("PHONE_CODE_INVALID")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(JsonClient.lastCode()!!)
        waitFor(en.loginPasswordTitle)
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("hunter2")
        click(en.loginNext)
        waitFor(en.settingsTitle)
    }

    @Test
    fun aCallingCodeTypedIntoTheEmptiedFieldGivesThatCode() {
        TdKit.signedOut()
        show()
        click(en.loginWithPhone)
        waitFor(en.loginPhoneTitle)
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription(en.loginFindingCountry)).fetchSemanticsNodes().isEmpty() }
        // Once the country guess is done (the countries are known), the "+" deleted, then the code's digits typed one by one where the focus is, and the rest of the number.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("")
        "447".forEach { compose.onNode(isFocused()).performTextInput("$it") }
        compose.onNode(isFocused()).performTextInput("400123456")
        // Typing 4, 4, 7 then 400123456 leaves +44 as the code and 7400123456 as the number,
        // grouped as "7400 123456", so the 7 moved into the number.
        compose.waitFor("7400 123456")
        compose.onAllNodes(hasSetTextAction())[0].assert(hasText("+44"))
    }

    @Test
    fun qrSignInShowsTheCodeAndTheScanThenGoesOn() {
        TdKit.signedOut()
        show()
        click(en.loginWithQr)
        // The QR code is found by its content description, which is the loginWithQr text.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription(en.loginWithQr)).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(JsonClient.confirmQrLogin())
        waitFor(en.loginQrScanned)
        waitFor(en.settingsTitle)
    }

    @Test
    fun aSessionEndedElsewhereLeavesANoteOnSignIn() {
        TdKit.signedIn()
        show()
        waitFor(en.settingsTitle)
        assertTrue(JsonClient.endSessionElsewhere())
        waitFor(en.errorsSignedOut)
        // Besides the note, Td.sessionEnded must be set.
        assertTrue(Td.sessionEnded.value)
    }

    @Test
    fun signOutReturnsToSignIn() {
        TdKit.signedIn()
        show()
        click(en.settingsTitle)
        click(en.settingsSignOut)
        waitFor(en.loginWithPhone)
        // A sign-out asked for in settings must not show the note that an ended session leaves.
        compose.onAllNodesWithText(en.errorsSignedOut).fetchSemanticsNodes().isEmpty().let(::assertTrue)
    }

    @Test
    fun signOutDropsHomesCache() {
        TdKit.signedIn()
        show()
        click(en.settingsTitle)
        // The cache file is written after the app has started, so only sign-out can remove it.
        val cache = File(TdKit.home, "home-cache.bin").apply { writeText("kept rows") }
        click(en.settingsSignOut)
        waitFor(en.loginWithPhone)
        compose.waitUntil(15_000) { !cache.exists() }
    }

    @Test
    fun proxiesAreAddedUsedPingedAndRemoved() {
        TdKit.signedIn()
        // A loopback listener on a free port gives the proxy something to reach, and use closes it
        // when the block ends.
        ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()).use { server ->
            show()
            click(en.settingsTitle)
            click(en.settingsProxies)
            waitFor(en.proxyNone)
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("127.0.0.1")
            fields[1].performTextInput(server.localPort.toString())
            click(en.proxyAdd)
            click(en.proxyEnable)
            waitFor(en.proxyDisable)
            click(en.proxyPing)
            waitFor(" ms")
            click(en.proxyDisable)
            click(en.proxyRemove)
            waitFor(en.proxyNone)
            // Back closes the proxy screen.
            compose.runOnIdle { assertTrue(back.handleBack()) }
            compose.runOnIdle { assertFalse(ProxyScreenState.open) }
        }
    }

    @Test
    fun anUnreachableProxyStallsTheConnectionAndTheBannerOffersHelp() {
        TdKit.signedIn()
        // The socket closes as soon as its port is read, so the proxy points at a port where
        // nothing listens.
        val port = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        runBlocking {
            Td.addProxy("127.0.0.1", port, "SOCKS5")
            Td.enableProxy(Td.proxies().first { it.port == port }.id)
        }
        try {
            show()
            // The banner can take up to Td.STALL_MS to appear, plus 10 seconds of slack.
            compose.waitUntil(Td.STALL_MS + 10_000) {
                compose.onAllNodes(hasText(en.connectBanner)).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText(en.connectProxyOn).assertExists()
            click(en.commonRetry)
            waitFor(en.connectRetrying)
        } finally {
            runBlocking {
                Td.disableProxy()
                Td.proxies().forEach { Td.removeProxy(it.id) }
            }
        }
        // The next test starts only once the session is back at AuthState.Ready.
        TdKit.await { it == AuthState.Ready }
    }
}
