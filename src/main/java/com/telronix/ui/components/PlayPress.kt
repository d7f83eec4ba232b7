package com.telronix.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.time.TimeSource

/**
 * One shared "playpress": the title of the press in flight, plus when it was opened.
 *
 * Reentrancy-safe via a press token: [begin] stamps an increasing token, and only the press whose
 * token still matches clears the title. [end] no-ops on a stale token.
 */
object PlayPress {
    var title: String? by mutableStateOf(null)
        private set

    /** The press's open mark in milliseconds on a monotonic clock (0 = not open). */
    private var openedAt = 0L
    /**
     * Every open mark is an offset from this one origin, so 0 can safely mean "not open".
     */
    private val origin = TimeSource.Monotonic.markNow()
    /**
     * Example: opened at 5000 ms and now at 12000 ms gives 7000, under 10000, so still opened.
     */
    private fun elapsedSinceOpen(): Long = origin.elapsedNow().inWholeMilliseconds - openedAt

    private var press = 0

    /** How long an opened press counts as [opened]. */
    private const val OPENED_FOR_MS = 10000L

    /**
     * Starts a press and returns its token. A second start supersedes the first ("latest wins").
     */
    fun begin(title: String): Int {
        this.title = title
        openedAt = 0L // a fresh press is not open yet
        return ++press
    }

    /** Marks the press as opened, stamping the monotonic clock (never 0, which means "not open"). */
    fun open() {
        // An open in the origin's first millisecond would read 0 and look unopened, so 1 is the
        // floor.
        openedAt = origin.elapsedNow().inWholeMilliseconds.coerceAtLeast(1)
    }

    /** Whether the press was opened within the last [OPENED_FOR_MS] milliseconds. */
    val opened: Boolean
        get() = openedAt != 0L && elapsedSinceOpen() < OPENED_FOR_MS

    /**
     * Ends the press identified by [token] and clears the title — but only if [token] is still the live
     * press. A superseded press's cleanup is a no-op; the default ends the current press.
     */
    fun end(token: Int = press) {
        // A mismatch means a later begin superseded this press, and its cleanup must leave the
        // newer title alone.
        if (token != press) return
        title = null
        openedAt = 0L
    }

    /** True while a press is in flight. */
    val starting: Boolean get() = title != null
}
