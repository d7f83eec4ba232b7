/*
 * Reports a lazy list's position as ScrollMetrics in item units and maps a fast-scroll fraction
 * back to an item index and pixel offset. Both directions use the same average stride, and
 * scrollTo re-reads metrics so its math matches the current layout.
 */
package com.telronix.ui.components

import androidx.compose.foundation.lazy.LazyListState
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Adapts a [LazyListState] for the fast scrollers: an index plus the fractional scroll inside it
 * is turned into the line coordinate the shared fast-scroll math works in.
 */
internal class ListTarget(private val state: LazyListState) : FastScrollTarget {

    override val scrolling get() = state.isScrollInProgress

    override fun metrics(): ScrollMetrics? {
        val info = state.layoutInfo
        val visible = info.visibleItemsInfo
        // Null when nothing is laid out, which also makes scrollTo do nothing.
        if (visible.isEmpty() || info.totalItemsCount == 0) return null

        val gap = info.mainAxisItemSpacing
        // Average line stride of the visible items, spacing included.
        val lineSize = (visible.sumOf { it.size + gap }.toFloat() / visible.size).coerceAtLeast(1f)
        val viewport = (info.viewportEndOffset - info.viewportStartOffset -
            info.beforeContentPadding - info.afterContentPadding).coerceAtLeast(1)

        val first = visible.first()
        val within = state.firstVisibleItemScrollOffset.toFloat() / (first.size + gap).coerceAtLeast(1)

        return ScrollMetrics(
            lines = info.totalItemsCount.toFloat(),
            visibleLines = viewport / lineSize,
            firstLine = state.firstVisibleItemIndex + within,
            lineSize = lineSize,
            atStart = !state.canScrollBackward,
            atEnd = !state.canScrollForward,
        )
    }

    override fun visibleKeys() = state.layoutInfo.visibleItemsInfo.map { it.key }

    override suspend fun scrollTo(fraction: Float) {
        val m = metrics() ?: return
        val total = state.layoutInfo.totalItemsCount
        // The ends are handled exactly, so the fractional math can't stop short of either edge.
        if (fraction <= 0f) return state.scrollToItem(0, 0)
        if (fraction >= 1f) return state.scrollToItem(total - 1, 0)

        val line = FastScrollMath.line(fraction, m.lines, m.visibleLines)
        val index = floor(line).toInt().coerceIn(0, total - 1)
        state.scrollToItem(index, ((line - index) * m.lineSize).roundToInt())
    }
}
