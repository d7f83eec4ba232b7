package com.telronix.ui.connect

import androidx.compose.runtime.MutableState

/** The action of a retry control and its busy flag. */
internal class Retry(val run: () -> Unit, private val state: MutableState<Boolean>) {
    /**
     * Reads the state on every access, so it reflects later changes.
     */
    val busy: Boolean
        get() = state.value
}
