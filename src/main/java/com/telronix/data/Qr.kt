package com.telronix.data

/** Where a sign-in QR link stands in its life. */
enum class QrPhase { Fresh, ExpiringSoon, Renewing, Expired }

/**
 * The life of a sign-in QR link. The service renews the link before it expires, so the gap
 * between two links is the best estimate of a link's life.
 */
object QrClock {
    /** The life assumed for the first link, before a renewal has been seen. */
    const val FIRST_LIFETIME_MS = 30_000L

    /** The last part of the life, when the link is about to be replaced. */
    const val SOON_MS = 5_000L

    /** How long past its life a link waits for the renewal before it counts as expired. */
    const val RENEW_GRACE_MS = 10_000L

    fun lifetime(gapMs: Long?): Long = gapMs?.takeIf { it > 0 } ?: FIRST_LIFETIME_MS

    fun phase(ageMs: Long, lifetimeMs: Long): QrPhase = when {
        ageMs >= lifetimeMs + RENEW_GRACE_MS -> QrPhase.Expired
        ageMs >= lifetimeMs -> QrPhase.Renewing
        ageMs >= lifetimeMs - SOON_MS -> QrPhase.ExpiringSoon
        else -> QrPhase.Fresh
    }

    /** The share of the life left, 1 when new and 0 once it is over. */
    fun remaining(ageMs: Long, lifetimeMs: Long): Float =
        (1f - ageMs.toFloat() / lifetimeMs).coerceIn(0f, 1f)
}
