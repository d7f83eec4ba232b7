package com.telronix.ui.components

import com.telronix.i18n.L

// The slow-answer state: how long to wait, its message and its retry label.
object SlowAnswer {
    /**
     * Fifteen seconds, in milliseconds.
     */
    const val AFTER_MS = 15_000L

    /**
     * These getters read L on every access and are never cached here.
     */
    val MESSAGE: String get() = L.commonSlowAnswer
    val RETRY: String get() = L.commonRetry
}
