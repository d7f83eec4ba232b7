package com.telronix.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hides the bar two and a half seconds after the list stops moving.
private suspend fun scrollHideDelay(moving: Boolean, shown: MutableState<Boolean>) {
    if (!moving) {
        // A moving list returns at once and leaves the bar as it is.
        delay(2500)
        shown.value = false
    }
}
