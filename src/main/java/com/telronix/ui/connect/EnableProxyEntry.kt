package com.telronix.ui.connect

import androidx.compose.runtime.MutableState
import com.telronix.data.ProxyEntry
import com.telronix.data.Td
import com.telronix.i18n.Messages

/**
 * Enables the given proxy, reloads the list, then pings the proxy.
 */
suspend fun enableProxyEntry(
    entry: ProxyEntry,
    entries: MutableState<List<ProxyEntry>>,
    s: Messages,
    pings: MutableState<Map<Int, String>>,
) {
    Td.enableProxy(entry.id)
    reload(entries)
    // Pings after the reload, using the entry passed in, not a reloaded copy.
    ping(s, pings, entry)
}
