/*
 * Scroll position measured in lines, with progress pinned at the edges and otherwise computed by
 * FastScrollMath.
 */
package com.telronix.ui.components

class ScrollMetrics(
    val lines: Float,
    val visibleLines: Float,
    val firstLine: Float,
    val lineSize: Float,
    val atStart: Boolean,
    val atEnd: Boolean,
) {
    val progress: Float
        get() = when {
            // atStart is checked first, so it wins if both flags are true.
            atStart -> 0f
            atEnd -> 1f
            else -> FastScrollMath.progress(firstLine, lines, visibleLines)
        }
}
