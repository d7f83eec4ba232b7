package com.telronix.ui.components

import kotlin.time.TimeSource

/** Tracks focus on a button and whether it was lost only a moment ago. */
internal class Gate {
    var open = false

    var triedOut = false

    private var has = false
    private var lostAt: TimeSource.Monotonic.ValueTimeMark? = null

    fun focus(now: Boolean) {
        // Only a focused-to-unfocused change records the time, so repeated false calls keep the
        // first loss time.
        if (has && !now) lostAt = TimeSource.Monotonic.markNow()
        has = now
    }

    /** True while focused, or within [JUST_LOST] of losing focus. */
    fun hadIt(): Boolean = has || lostAt?.let { it.elapsedNow() < JUST_LOST } == true
}
