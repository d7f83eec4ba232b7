/*
 * Pings one proxy entry through the shared ping helper.
 */
package com.telronix.ui.connect

import androidx.compose.runtime.MutableState
import com.telronix.data.ProxyEntry
import com.telronix.i18n.Messages

/** Pings the given proxy entry. */
suspend fun pingProxyEntry(
    entry: ProxyEntry,
    s: Messages,
    pings: MutableState<Map<Int, String>>,
) {
    // The helper takes the entry last, unlike this function.
    ping(s, pings, entry)
}
