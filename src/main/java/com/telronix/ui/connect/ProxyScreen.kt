package com.telronix.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.Failures
import com.telronix.data.ProxyEntry
import com.telronix.data.Td
import com.telronix.i18n.Messages
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.onboarding.QuietButton
import com.telronix.ui.onboarding.SetupButton
import com.telronix.ui.onboarding.StepHeading
import com.telronix.ui.theme.Tone
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** The proxies TDLib knows: add one, use it or stop, ping and remove. Back closes it. */
@Composable
fun ProxyScreen(onClose: () -> Unit) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val entries = remember { mutableStateOf(emptyList<ProxyEntry>()) }
    val pings = remember { mutableStateOf(emptyMap<Int, String>()) }
    var server by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("") }
    var refused by remember { mutableStateOf<String?>(null) }
    BackHandler(onBack = onClose)
    LaunchedEffect(Unit) { refused = runCatching { reload(entries) }.exceptionOrNull()?.let(Failures::humanise) }
    Column(
        Modifier.fillMaxSize().background(Tone.background).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(Modifier.widthIn(max = 640.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            StepHeading(s.proxyTitle, null)
            if (entries.value.isEmpty()) Text(s.proxyNone, color = Tone.muted)
            for (entry in entries.value) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text("${entry.server}:${entry.port} · ${entry.kind}", color = Tone.text)
                        pings.value[entry.id]?.let { Text(it, color = Tone.muted, style = MaterialTheme.typography.bodySmall) }
                    }
                    if (entry.enabled) QuietButton(s.proxyDisable) { scope.launch { refused = runCatching { disableProxyAndReload(entries) }.exceptionOrNull()?.let(Failures::humanise) } }
                    else QuietButton(s.proxyEnable) { scope.launch { refused = runCatching { enableProxyEntry(entry, entries, s, pings) }.exceptionOrNull()?.let(Failures::humanise) } }
                    QuietButton(s.proxyPing) { scope.launch { pingProxyEntry(entry, s, pings) } }
                    QuietButton(s.proxyRemove) { scope.launch { refused = runCatching { removeProxyEntry(entry, entries) }.exceptionOrNull()?.let(Failures::humanise) } }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(server, { server = it.trim() }, Modifier.weight(1f), label = { Text(s.proxyServer) }, singleLine = true)
                OutlinedTextField(port, { port = it.filter(Char::isDigit).take(5) }, Modifier.width(120.dp), label = { Text(s.proxyPort) }, singleLine = true)
                SetupButton(s.proxyAdd, primary = true) {
                    val number = port.toIntOrNull() ?: return@SetupButton
                    scope.launch {
                        // The service's refusal (an empty server, a port out of range) shows under the row.
                        refused = runCatching {
                            Td.addProxy(server, number, "SOCKS5")
                            reload(entries)
                        }.exceptionOrNull()?.let(Failures::humanise)
                    }
                }
            }
            refused?.let { Text(it, color = Tone.muted, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** Reads the proxy list from TDLib into [entries]. */
internal suspend fun reload(entries: MutableState<List<ProxyEntry>>) {
    entries.value = Td.proxies()
}

/** Pings [entry] and notes the round trip, or why it failed, under its id. */
internal suspend fun ping(s: Messages, pings: MutableState<Map<Int, String>>, entry: ProxyEntry) {
    val text = runCatching { Td.pingProxy(entry) }.fold(
        { s.proxyPingMs((it * 1000).roundToInt()) },
        { s.proxyPingFailed(it.message.orEmpty()) },
    )
    pings.value = pings.value + (entry.id to text)
}
