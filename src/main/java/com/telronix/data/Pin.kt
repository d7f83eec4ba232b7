package com.telronix.data

/** The wall clock the app lock counts waits on, in epoch milliseconds. */
object PinClock {
    fun now(): Long = System.currentTimeMillis()
}

/**
 * The wrong PINs entered since the last right one. After [FREE] of them each further one makes
 * the pad wait, twice as long each time from [FIRST_WAIT_MS], at most [LONGEST_WAIT_MS].
 */
data class PinAttempts(val failed: Int = 0, val waitUntil: Long = 0) {
    val freeLeft: Int get() = (FREE - failed).coerceAtLeast(0)

    fun waitMs(nowMs: Long): Long = (waitUntil - nowMs).coerceAtLeast(0)

    /** The attempts after one more wrong PIN at [nowMs]. */
    fun wrong(nowMs: Long): PinAttempts {
        val next = failed + 1
        val over = next - FREE
        if (over < 0) return copy(failed = next)
        val wait = (FIRST_WAIT_MS shl over.coerceAtMost(16)).coerceAtMost(LONGEST_WAIT_MS)
        return PinAttempts(next, nowMs + wait)
    }

    companion object {
        const val FREE = 5
        const val FIRST_WAIT_MS = 30_000L
        const val LONGEST_WAIT_MS = 3_600_000L
    }
}

/** The answer to a PIN entered at the app lock. */
sealed class PinCheck {
    data object Right : PinCheck()
    data object NoPin : PinCheck()
    data class Wrong(val attempts: PinAttempts) : PinCheck()
    data class Waiting(val waitMs: Long) : PinCheck()
}
