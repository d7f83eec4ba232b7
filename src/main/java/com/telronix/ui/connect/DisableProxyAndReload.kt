package com.telronix.ui.connect

import androidx.compose.runtime.MutableState
import com.telronix.data.ProxyEntry
import com.telronix.data.Td

/** Disables the proxy and reloads the list. */
suspend fun disableProxyAndReload(entries: MutableState<List<ProxyEntry>>) {
    Td.disableProxy()
    // Reload starts only after disableProxy returns; a throw skips it.
    reload(entries)
}
