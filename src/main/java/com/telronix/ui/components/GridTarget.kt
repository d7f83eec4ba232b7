package com.telronix.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/** Fast-scroll target over a lazy grid, measured in rows. */
internal class GridTarget(private val state: LazyGridState) : FastScrollTarget {
    override val scrolling: Boolean get() = state.isScrollInProgress

    /** Per visible row: its first item index and tallest tile height, plus tiles per row. */
    private class Rows(
        val firstIndexOf: Map<Int, Int>,
        val heightOf: Map<Int, Int>,
        val perLine: Int,
    )

    private fun rows(): Rows? {
        val visible = state.layoutInfo.visibleItemsInfo
        if (visible.isEmpty()) return null
        val firstIndexOf = HashMap<Int, Int>()
        val heightOf = HashMap<Int, Int>()
        val countOf = HashMap<Int, Int>()
        visible.forEach { item ->
            val row = item.row
            // The smallest index seen in a row is taken as its first item.
            firstIndexOf[row] = minOf(firstIndexOf[row] ?: Int.MAX_VALUE, item.index)
            val height = item.size.height
            heightOf[row] = maxOf(heightOf[row] ?: 0, height)
            countOf[row] = (countOf[row] ?: 0) + 1
        }
        // perLine = widest visible row.
        val perLine = countOf.values.max()
        return Rows(firstIndexOf, heightOf, perLine.coerceAtLeast(1))
    }

    override fun metrics(): ScrollMetrics? {
        val info = state.layoutInfo
        val visible = info.visibleItemsInfo
        val rows = rows() ?: return null
        val total = info.totalItemsCount
        // Returning here also guarantees that total - 1 is a valid index in scrollTo.
        if (total == 0) return null

        // lineSize = mean content extent per row (tile + gap).
        val gap = info.mainAxisItemSpacing
        // Mean of (tile height + gap) over visible rows. For example, rows of 100 and 120 with gap
        // 8 give (108 + 128) / 2 = 118. Floored at 1 because later values divide by it.
        val lineSize = (rows.heightOf.values.sumOf { it + gap }.toFloat() / rows.heightOf.size).coerceAtLeast(1f)
        val viewport = (info.viewportEndOffset - info.viewportStartOffset -
                info.beforeContentPadding - info.afterContentPadding).coerceAtLeast(1)
        val first = visible.first()
        val last = visible.maxBy { it.index }
        // Rows below the last visible item are counted from its index, so the content ends at
        // (last.row + 1 + hidden rows) lines.
        val hiddenRows = ceil((total - 1 - last.index).coerceAtLeast(0).toFloat() / rows.perLine)
        return ScrollMetrics(
            lines = last.row + 1 + hiddenRows,
            visibleLines = viewport / lineSize,
            firstLine = first.row + state.firstVisibleItemScrollOffset.toFloat() /
                ((rows.heightOf[first.row] ?: first.size.height) + gap).coerceAtLeast(1),
            lineSize = lineSize,
            atStart = !state.canScrollBackward,
            atEnd = !state.canScrollForward,
        )
    }

    override fun visibleKeys(): List<Any> = state.layoutInfo.visibleItemsInfo.map { it.key }

    override suspend fun scrollTo(fraction: Float) {
        val metrics = metrics() ?: return
        val rows = rows() ?: return
        val total = state.layoutInfo.totalItemsCount
        when {
            // Ends pin the extreme items.
            fraction <= 0f -> state.scrollToItem(0)
            fraction >= 1f -> state.scrollToItem(total - 1)
            else -> {
                val line = FastScrollMath.line(fraction, metrics.lines, metrics.visibleLines)
                val row = floor(line).toInt()
                // A visible row has real first-item indices; any other row is estimated from the
                // topmost visible row's first index stepped by whole rows.
                val index = rows.firstIndexOf[row]
                    ?: rows.firstIndexOf.getValue(rows.firstIndexOf.keys.min()) +
                        (row - rows.firstIndexOf.keys.min()) * rows.perLine
                state.scrollToItem(index.coerceIn(0, total - 1), ((line - row) * metrics.lineSize).roundToInt())
            }
        }
    }
}
