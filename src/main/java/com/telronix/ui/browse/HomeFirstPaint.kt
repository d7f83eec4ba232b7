package com.telronix.ui.browse

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One latch for "the first Home paint is ready". Once set, it stays set.
 */
object HomeFirstPaint {
    var ready by mutableStateOf(false)
        private set

    /**
     * Nothing else can write ready, so once true it stays true.
     */
    fun markReady() { if (!ready) ready = true }

    /**
     * Ceiling on any hold this latch exists for, in milliseconds.
     */
    const val HOLD_MAX_MS = 6_000L
}
