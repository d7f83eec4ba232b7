package com.telronix.ui.connect

import androidx.compose.runtime.MutableState
import com.telronix.data.Td
import kotlinx.coroutines.delay

/**
 * Retries connecting, waits 2500 ms, then clears the busy flag, also when the
 * retry fails.
 */
suspend fun retryAfterDelay(busy: MutableState<Boolean>) {
    try {
        Td.retryConnecting()
        delay(2500)
    } finally {
        // Also runs on cancellation, which delay throws if the coroutine is cancelled.
        busy.value = false
    }
}
