package com.telronix.ui.browse

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The row a return jump should land: its id, and whether it has landed. */
class DetailReturn(val toId: String) {
    var done: Boolean by mutableStateOf(false)
        private set
    var landed: Boolean by mutableStateOf(false)
        private set

    /** Claims the jump if nothing has yet. */
    fun claim(): Boolean {
        // Once done, by claim or giveUp, later claims fail, so only one claim ever lands; after
        // giveUp, landed stays false.
        if (done) return false
        landed = true
        done = true
        return true
    }

    /** Marks the jump done without landing it. */
    fun giveUp() { done = true }
}
