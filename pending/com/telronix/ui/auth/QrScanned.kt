package com.telronix.ui.auth

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Requests focus, ignoring any failure. */
private fun FocusRequester.requestFocusQuietly() {
    // requestFocus can throw when the requester is not attached yet; that failure is dropped.
    runCatching { requestFocus() }
}

/**
 * Keeps a held scan on screen for a moment, then marks hold [id] as ended.
 * Does nothing when no scan is held.
 */
private suspend fun ScanMemo.holdScanThenEnd(id: Int, ended: MutableState<Int>) {
    if (held == null) return
    // The held scan stays visible for 1.4 seconds before this hold's id is written.
    delay(1400L)
    ended.value = id
}
