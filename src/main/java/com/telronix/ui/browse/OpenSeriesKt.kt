@file:JvmName("OpenSeriesKt")

package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import com.telronix.data.Series
import kotlinx.coroutines.delay

/**
 * How long a restored [OpenSeries] may wait for its series to be found before the restore is
 * dismissed rather than left sticky.
 */
const val RESTORE_WAIT_MS = 15_000L

/**
 * [Series] hoisting whose identity survives process death.
 *
 * Only the identity (group key and chat id) is persisted in a rememberSaveable token; the [Series] is
 * re-derived through [find]. While a restored token has not resolved yet, a [RESTORE_WAIT_MS] safety net
 * clears it if the series still cannot be found, so the restore can never linger.
 */
@Composable
fun rememberOpenSeries(
    vararg inputs: Any?,
    find: (key: String, chatId: Long) -> Series?,
): OpenSeries {
    // Only the token is saveable; held is lost with the process, which is what marks a restore.
    // Both reset when inputs change.
    val token = rememberSaveable(*inputs) { mutableStateOf<String?>(null) }
    val held = remember(*inputs) { mutableStateOf<Series?>(null) }

    // Read through updated state so the remembered lambda always calls the latest find without
    // rebuilding OpenSeries.
    val lookup by rememberUpdatedState(find)
    val open = remember(token, held) {
        OpenSeries(token = token, held = held, found = {
            token.value?.let { OpenSeries.parse(it)?.let { p -> lookup(p.first, p.second) } }
        })
    }

    // Once a restored token resolves, hold the series in memory so it is no longer re-found on every
    // recomposition. SideEffect (not a bare mutation) so the write only happens for a committed composition.
    val restoring = held.value == null && token.value != null
    if (restoring) open.series?.let { resolved ->
        SideEffect { if (held.value == null) held.value = resolved }
    }

    // Safety net for a restore that waits too long. Keyed on [restoring] so it runs only while actually
    // waiting and is cancelled once the series is held. Dismissing clears the token.
    LaunchedEffect(token.value, restoring) {
        // The effect restarts when restoring flips, so a series becoming held cancels the pending
        // delay.
        if (!restoring) return@LaunchedEffect
        delay(RESTORE_WAIT_MS)
        // Recheck after the wait: only a restore still unresolved is dismissed, never a series
        // held meanwhile.
        if (held.value == null) token.value = null
    }
    return open
}
