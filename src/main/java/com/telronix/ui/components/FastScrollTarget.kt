package com.telronix.ui.components

/**
 * Lets many different scroll states be driven as though they were one type.
 */
internal interface FastScrollTarget {
    /** Whether the target is currently scrolling. */
    val scrolling: Boolean

    /** The current scroll metrics. */
    fun metrics(): ScrollMetrics?

    /** Keys of the items currently laid out. */
    fun visibleKeys(): List<Any>

    /** Jumps to [fraction] of the travel. */
    suspend fun scrollTo(fraction: Float)
}
