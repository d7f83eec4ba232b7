package com.telronix.ui.connect

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** App-wide flag telling whether the proxy screen is open. */
object ProxyScreenState {
    /**
     * Snapshot state, so composables that read open recompose when it changes.
     */
    var open by mutableStateOf(false)
}
