package com.telronix.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Fade-out countdown: visible while [active], then hidden after 1.5 s of rest.
 */
internal suspend fun fastScrollShown(active: Boolean, shown: MutableState<Boolean>) {
    if (active) {
        shown.value = true
    } else {
        // If cancelled during this wait, shown is left true.
        delay(1_500)
        shown.value = false
    }
}
