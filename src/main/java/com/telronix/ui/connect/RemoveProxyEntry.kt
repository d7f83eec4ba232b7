package com.telronix.ui.connect

import androidx.compose.runtime.MutableState
import com.telronix.data.ProxyEntry
import com.telronix.data.Td

/** Removes a proxy and reloads the list. */
suspend fun removeProxyEntry(
    entry: ProxyEntry,
    entries: MutableState<List<ProxyEntry>>,
) {
    Td.removeProxy(entry.id)
    // If removeProxy throws, reload is skipped and entries stay unchanged.
    reload(entries)
}
