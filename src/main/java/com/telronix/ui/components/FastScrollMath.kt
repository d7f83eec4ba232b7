package com.telronix.ui.components

/** Scroll-position arithmetic for the fast scroller, free of Compose. */
internal object FastScrollMath {

    /** The first line for a track [fraction]: the inverse of [progress], clamped to the travel. */
    fun line(fraction: Float, lines: Float, visibleLines: Float): Float {
        val travel = (lines - visibleLines).coerceAtLeast(0f)
        return fraction.coerceIn(0f, 1f) * travel
    }

    /** The fraction of the travel that [firstLine] has covered; 0 when everything fits. */
    fun progress(firstLine: Float, lines: Float, visibleLines: Float): Float {
        val travel = lines - visibleLines
        // This also avoids dividing by zero or a negative travel.
        if (travel <= 0f) return 0f
        return (firstLine / travel).coerceIn(0f, 1f)
    }
}
