package com.telronix.ui.connect

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telronix.data.AuthState
import com.telronix.data.ConnectAdvice
import com.telronix.data.ConnectHint
import com.telronix.data.ConnectStep
import com.telronix.data.DeviceForm
import com.telronix.data.NetworkFacts
import com.telronix.data.NetworkNote
import com.telronix.data.Td
import com.telronix.i18n.Messages
import com.telronix.ui.components.TvReach
import com.telronix.ui.components.deviceForm
import com.telronix.ui.components.tvReachable
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.onboarding.QuietButton
import com.telronix.ui.onboarding.SetupButton
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Connecting feedback: a status line while connecting, a help section once the sign-in
// has stalled, and a slim banner with the same hint and actions. Every word comes from
// Td's already-derived flows.

private const val FADE_MS = 300
/**
 * Counted after retryConnect returns, not from the tap.
 */
private const val RETRY_SHOWN_MS = 2500L // the pressed state briefly means "trying now"
private const val PULSE_MS = 900

/**
 * An exhaustive when used as an expression, so a new ConnectStep fails to compile until it gets a
 * label here.
 */
internal fun connectStepLabel(step: ConnectStep, s: Messages): String {
    return when (step) {
        ConnectStep.Starting -> s.connectStepStarting
        ConnectStep.WaitingForNetwork -> s.connectStepWaitingNetwork
        ConnectStep.ConnectingToProxy -> s.connectStepProxy
        ConnectStep.Connecting -> s.connectStepConnecting
        ConnectStep.CatchingUp -> s.connectStepCatchingUp
        ConnectStep.Opening -> s.connectStepOpening
    }
}

/**
 * Same rule as the step labels: every ConnectHint needs a string, or this stops compiling.
 */
internal fun connectHintLabel(hint: ConnectHint, s: Messages): String {
    return when (hint) {
        ConnectHint.Offline -> s.connectHintOffline
        ConnectHint.CaptivePortal -> s.connectHintPortal
        ConnectHint.ProxyNotAnswering -> s.connectHintProxy
        ConnectHint.Vpn -> s.connectHintVpn
        ConnectHint.MaybeBlocked -> s.connectHintBlocked
        ConnectHint.NotAnswering -> s.connectHintNotAnswering
    }
}

/**
 * An always-composed polite live region carrying the status text, so each status change
 * is announced to a screen reader.
 */
@Composable
fun LiveStatus(text: String, modifier: Modifier = Modifier) {
    // The Box has no content and no size of its own, so it only carries semantics. Keeping the
    // same node while only contentDescription changes lets a screen reader announce each new
    // status. Polite waits for current speech to finish.
    Box(modifier.semantics {
        liveRegion = LiveRegionMode.Polite
        contentDescription = text
    })
}

fun networkLine(network: NetworkFacts, s: Messages): String? {
    val notes = ConnectAdvice.networkNotes(network)
    // With no notes there is no network line at all, and the view skips it rather than showing an
    // empty label.
    if (notes.isEmpty()) return null
    // Notes keep the order networkNotes returns, so WiFi then Vpn gives the two words joined as
    // "wifi, vpn" before connectNetwork wraps them.
    val words = notes.joinToString(", ") { n -> when (n) {
        NetworkNote.None -> s.connectNetNone
        NetworkNote.WiFi -> s.connectNetWifi
        NetworkNote.Mobile -> s.connectNetMobile
        NetworkNote.Roaming -> s.connectNetRoaming
        NetworkNote.Other -> s.connectNetOther
        NetworkNote.Vpn -> s.connectNetVpn
        NetworkNote.Portal -> s.connectNetPortal
        NetworkNote.Unchecked -> s.connectNetUnchecked
    } }
    return s.connectNetwork(words)
}

/**
 * Full-screen panel under the hero while connecting: a status line always, and a help
 * section once the sign-in has stalled long enough.
 */
@Composable
fun ConnectingHelp(onOpenProxies: () -> Unit, sendLogs: @Composable () -> Unit) {
    val s = localStrings.current
    val link by Td.link.collectAsState()
    val stalled by Td.signInStalled.collectAsState()
    val network by Td.network.collectAsState()
    val proxyOn by Td.proxyOn.collectAsState()
    val ended by Td.sessionEnded.collectAsState()
    val evidence by Td.lineEvidence.collectAsState()
    // Read while composing, so a change in retry.busy recomposes this panel and swaps the status
    // text.
    val retry = rememberRetry()
    // The banner uses the same four inputs and the same call, so both show the same hint for the
    // same state.
    val hint = ConnectAdvice.hint(link, network, proxyOn, evidence)

    // The status shows the retry in progress, an ended session, or the current step; the
    // help block only appears inside the stalled window and not while a retry is running.
    ConnectingHelpView(
        status = if (retry.busy) s.connectRetrying else if (ended) s.connectSessionEnded else connectStepLabel(ConnectAdvice.step(link), s),
        stalled = stalled && !retry.busy,
        hint = connectHintLabel(hint, s),
        network = networkLine(network, s),
        proxyOn = !ConnectAdvice.suggestsProxy(hint, proxyOn),
        onRetry = retry.run,
        onOpenProxies = onOpenProxies,
        sendLogs = sendLogs
    )
}

/** The stateless face of ConnectingHelp, driven by raw values. */
@Composable
internal fun ConnectingHelpView(
    status: String,
    stalled: Boolean,
    hint: String,
    network: String?,
    proxyOn: Boolean,
    onRetry: () -> Unit,
    onOpenProxies: () -> Unit,
    sendLogs: @Composable () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The status line is a stable live region; the help block fades in and out below it.
        LiveStatus(status)
        // On exit the help stays composed through the 300 ms fade, then leaves composition
        // entirely. Its remembered state and focus effect start over on the next stall.
        AnimatedVisibility(
            visible = stalled,
            enter = fadeIn(tween(FADE_MS)),
            exit = fadeOut(tween(FADE_MS))
        ) {
            HelpBody(hint, network, proxyOn, onRetry, onOpenProxies, sendLogs)
        }
    }
}

/**
 * Help section of the connecting panel: title, hint, the network line, the Retry /
 * proxy-switch pair and the log sender. On TV, Retry takes the focus.
 */
@Composable
private fun HelpBody(
    hint: String,
    network: String?,
    proxyOn: Boolean,
    onRetry: () -> Unit,
    onOpenProxies: () -> Unit,
    sendLogs: @Composable () -> Unit
) {
    val s = localStrings.current
    val form = deviceForm()
    // Remembered so the modifier on Retry and the effect below share one requester across
    // recompositions.
    val retryFocus = remember { FocusRequester() }
    Column(
        modifier = Modifier
            .widthIn(max = 480.dp)
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            s.connectSlowTitle, style = MaterialTheme.typography.titleMedium, color = Tone.text,
            textAlign = TextAlign.Center
        )
        Text(
            hint, style = MaterialTheme.typography.bodyMedium, color = Tone.muted,
            textAlign = TextAlign.Center
        )
        network?.let {
            Text(
                it, style = MaterialTheme.typography.labelMedium,
                color = Tone.muted.copy(alpha = 0.8f), textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(8.dp))
        // Retry first, then the proxy switch.
        val actions: @Composable () -> Unit = {
            SetupButton(s.commonRetry, primary = true, modifier = Modifier.focusRequester(retryFocus), onClick = onRetry)
            // While the proxy is already on the button says so and opens its controls.
            SetupButton(if (proxyOn) s.connectProxyOn else s.connectUseProxy, onClick = onOpenProxies)
        }
        // Phone: the two actions stack; other devices keep them in a row.
        if (form == DeviceForm.Phone) Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) { actions() } else Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) { actions() }
        sendLogs()
    }
    // Effects run after the composition is applied, so the Retry button's focusRequester modifier
    // is already attached when this runs.
    if (form == DeviceForm.Tv) {
        // requestFocus throws if the requester is not attached to a focusable node, and
        // runCatching swallows that. The effect runs once each time HelpBody enters composition,
        // so Retry takes the focus again whenever the help block fades back in.
        LaunchedEffect(Unit) { runCatching { retryFocus.requestFocus() } }
    }
}

/**
 * Slim, non-blocking connection banner: the panel's hint and the same Retry / proxy-switch
 * actions, read from Td's already-derived flows.
 */
@Composable
fun ConnectBanner(onOpenProxies: () -> Unit, modifier: Modifier = Modifier) {
    val s = localStrings.current
    val link by Td.link.collectAsState()
    val network by Td.network.collectAsState()
    val proxyOn by Td.proxyOn.collectAsState()
    val evidence by Td.lineEvidence.collectAsState()
    val retry = rememberRetry()
    val hint = ConnectAdvice.hint(link, network, proxyOn, evidence)

    ConnectBannerView(
        text = if (retry.busy) s.connectRetrying else connectHintLabel(hint, s),
        proxyOn = !ConnectAdvice.suggestsProxy(hint, proxyOn),
        onRetry = retry.run,
        onOpenProxies = onOpenProxies,
        modifier = modifier
    )
}

/** The stateless face of ConnectBanner, driven by raw values. */
@Composable
internal fun ConnectBannerView(
    text: String,
    proxyOn: Boolean,
    onRetry: () -> Unit,
    onOpenProxies: () -> Unit,
    modifier: Modifier = Modifier
) {
    val s = localStrings.current
    val phone = deviceForm() == DeviceForm.Phone
    Column(
        // tvReachable goes first, so it applies to the whole card.
        modifier
            .tvReachable(TvReach.Edge.Top)
            .widthIn(max = 560.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Tone.surfaceHigh)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(TmIcons.wifiOff, null, modifier = Modifier.size(20.dp), tint = Tone.caution)
            Spacer(Modifier.width(10.dp))
            Text(s.connectBanner, style = MaterialTheme.typography.titleSmall, color = Tone.text)
        }
        Text(text, style = MaterialTheme.typography.bodySmall, color = Tone.muted)
        // Phone: the two quiet actions sit in a row without a gap; wider devices space them.
        val actions: @Composable () -> Unit = {
            QuietButton(s.commonRetry, onClick = onRetry)
            QuietButton(if (proxyOn) s.connectProxyOn else s.connectUseProxy, onClick = onOpenProxies)
        }
        // No spacing on phone, where the space between the buttons comes from QuietButton's own
        // padding.
        if (phone) Row(verticalAlignment = Alignment.Top) { actions() } else Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) { actions() }
    }
}

/**
 * busy reads the State on each access, so a composable that reads it recomposes when the flag
 * flips.
 */
private class Retry(val run: () -> Unit, private val busyState: State<Boolean>) {
    val busy: Boolean get() = busyState.value
}

/** Manual retry: [Retry.run] starts a retry and reports itself "busy" for a moment so the
 * status says what it is doing instead of holding still. Shared by the full panel and the
 * banner.
 */
@Composable
private fun rememberRetry(): Retry {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // Remembered once per call site, so run and busy stay the same objects across recompositions.
    // The panel and the banner each hold their own Retry, so a tap in one does not mark the other
    // busy.
    return remember {
        Retry(
            run = {
                if (!busy.value) {
                    // Set before launching, in the same call, so a second tap that arrives before
                    // the coroutine starts finds busy already true and is dropped.
                    busy.value = true
                    scope.launch {
                        Td.retryConnect()
                        // Busy lasts for the whole retryConnect call plus 2500 ms after it
                        // returns, and taps in that span do nothing.
                        delay(RETRY_SHOWN_MS)
                        busy.value = false
                    }
                }
            },
            busyState = busy
        )
    }
}

/**
 * Whether the stalled sign-in notice applies now: the sign-in has stalled, the auth state
 * is not Connecting, and something is still being waited on (see [ConnectAdvice.waiting]).
 */
@Composable
fun signInBannerShown(): Boolean {
    val stalled by Td.signInStalled.collectAsState()
    val auth by Td.auth.collectAsState()
    val link by Td.link.collectAsState()
    return stalled && auth != AuthState.Connecting && ConnectAdvice.waiting(auth, link)
}
