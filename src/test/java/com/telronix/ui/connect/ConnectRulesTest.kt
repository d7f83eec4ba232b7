/*
 * Checks the connection rules: which hint ConnectAdvice names for a stalled connection, QrClock's
 * phases for a sign-in QR link, and what handleSessionEnd clears when a session ends. Two more
 * tests run ProxyScreen against Td and wait up to five seconds for the service's error text. Td
 * and TdKit are shared across tests, so which tests leave a session signed in affects the others.
 */
package com.telronix.ui.connect

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.telronix.TdKit
import com.telronix.data.AuthState
import com.telronix.data.ConnectAdvice
import com.telronix.data.ConnectHint
import com.telronix.data.Evidence
import com.telronix.data.Link
import com.telronix.data.NetworkFacts
import com.telronix.data.QrClock
import com.telronix.data.QrPhase
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.i18n.Translator
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class ConnectRulesTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * A baseline network that is online over Wi-Fi with no VPN, which each case copies while
     * changing a single fact.
     */
    private val online = NetworkFacts(online = true, wifi = true, vpn = false)

    @Test
    fun hintNamesTheLikeliestCause() {
        // Being offline comes first. A stalled proxy with the proxy on gives ProxyNotAnswering,
        // and a VPN gives Vpn. Otherwise a service never reached is MaybeBlocked, and one reached
        // before is NotAnswering.
        assertEquals(ConnectHint.Offline, ConnectAdvice.hint(Link.Connecting, online.copy(online = false), false, Evidence.NeverReached))
        assertEquals(ConnectHint.ProxyNotAnswering, ConnectAdvice.hint(Link.ConnectingToProxy, online, true, Evidence.ReachedBefore))
        assertEquals(ConnectHint.Vpn, ConnectAdvice.hint(Link.Connecting, online.copy(vpn = true), false, Evidence.NeverReached))
        assertEquals(ConnectHint.MaybeBlocked, ConnectAdvice.hint(Link.Connecting, online, false, Evidence.NeverReached))
        assertEquals(ConnectHint.NotAnswering, ConnectAdvice.hint(Link.Connecting, online, false, Evidence.ReachedBefore))
    }

    @Test
    fun aProxyIsSuggestedOnlyWhileNoneIsOn() {
        // Of these cases, only MaybeBlocked with no proxy on suggests a proxy. waiting holds while
        // the method choice is shown and the link is not Ready.
        assertTrue(ConnectAdvice.suggestsProxy(ConnectHint.MaybeBlocked, proxyOn = false))
        assertFalse(ConnectAdvice.suggestsProxy(ConnectHint.MaybeBlocked, proxyOn = true))
        assertFalse(ConnectAdvice.suggestsProxy(ConnectHint.Offline, proxyOn = false))
        assertTrue(ConnectAdvice.waiting(AuthState.ChooseMethod, Link.Connecting))
        assertFalse(ConnectAdvice.waiting(AuthState.ChooseMethod, Link.Ready))
    }

    @Test
    fun qrLinkAgesThroughItsPhases() {
        // lifetime(null) gives the default length, and a given 20_000 is kept. The phases run
        // Fresh at the start, ExpiringSoon one second before the end, Renewing at the end and
        // Expired once the grace period is over. remaining gives the fraction left, so 0.5 at half
        // the lifetime.
        val life = QrClock.lifetime(null)
        assertEquals(QrPhase.Fresh, QrClock.phase(0, life))
        assertEquals(QrPhase.ExpiringSoon, QrClock.phase(life - 1_000, life))
        assertEquals(QrPhase.Renewing, QrClock.phase(life, life))
        assertEquals(QrPhase.Expired, QrClock.phase(life + QrClock.RENEW_GRACE_MS, life))
        assertEquals(20_000L, QrClock.lifetime(20_000))
        assertEquals(0.5f, QrClock.remaining(life / 2, life), 0.001f)
    }

    @Test
    fun aProxyTheServiceRefusesSaysWhy() {
        TdKit.signedIn()
        compose.setContent { ProxyScreen {} }
        // The first text field takes the host and the second takes the port. Port 99999 is refused
        // with "Wrong port number".
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("proxy.example")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("99999")
        compose.onNodeWithText(Translator.english.proxyAdd).performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Wrong port number").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aProxyTheServiceWontRemoveSaysWhy() {
        // Proxies need no sign-in; staying signed out leaves the next sign-in to end the session flag
        // that aSignInStepAfterASignedInSessionClearsItOnce sets.
        Td.start(TdKit.settings)
        // The proxy is added through Td, then every proxy is removed behind the screen's back, so
        // the later Remove click gets PROXY_NOT_FOUND.
        runBlocking { Td.addProxy("proxy.example", 1080, "SOCKS5") }
        compose.setContent { ProxyScreen {} }
        compose.waitUntil(5_000) { compose.onAllNodesWithText(Translator.english.proxyRemove).fetchSemanticsNodes().isNotEmpty() }
        runBlocking { Td.proxies().forEach { Td.removeProxy(it.id) } }
        compose.onNodeWithText(Translator.english.proxyRemove).performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("PROXY_NOT_FOUND").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aSignInStepAfterASignedInSessionClearsItOnce() = runBlocking {
        val store = SettingsStore(File(Files.createTempDirectory("telronix").toFile(), "settings.properties"))
        var forgotten = 0
        // A Ready state marks the store as signed in. The next sign-in step runs the forget
        // callback, sets Td.sessionEnded and clears the mark.
        handleSessionEnd(AuthState.Ready, store) { forgotten++ }
        assertTrue(store.wasSignedIn())
        handleSessionEnd(AuthState.ChooseMethod, store) { forgotten++ }
        assertEquals(1, forgotten)
        assertTrue(Td.sessionEnded.value)
        assertFalse(store.wasSignedIn())
        // A sign-in step on an install that wasn't signed in clears nothing.
        handleSessionEnd(AuthState.Connecting, store) { forgotten++ }
        assertEquals(1, forgotten)
    }
}
