package com.telronix.ui.browse

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Lays out fact items as alternating measurables — a separator at each even index,
 * its label at the following odd index — in wrapping rows. A label that does not fit
 * the remaining width starts a new row; a label sharing a row with the previous one
 * is preceded by its separator, a label starting a row has none.
 */
internal object FactLineMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val hGap = 8.dp.roundToPx()
        val vGap = 6.dp.roundToPx()
        val maxWidth = constraints.maxWidth
        // Minimum sizes are dropped so each chip and label is measured at its content size.
        val looser = constraints.copy(minWidth = 0, minHeight = 0)
        val chips = measurables.filterIndexed { i, _ -> i % 2 == 0 }.map { it.measure(looser) }
        val labels = measurables.filterIndexed { i, _ -> i % 2 == 1 }.map { it.measure(looser) }

        // Greedy packing: a label keeps its leading dot when it shares a row with the
        // previous label, and drops the dot when it starts a row on its own.
        val rows = mutableListOf(mutableListOf<Int>())
        val labelX = IntArray(labels.size)
        val hasDot = BooleanArray(labels.size)
        var x = 0
        labels.forEachIndexed { i, label ->
            val dotAdvance = hGap + chips[i].width + hGap
            // The x > 0 test keeps the first label of a row in that row even when it alone is
            // wider than maxWidth, so no row is left empty.
            if (x > 0 && x + dotAdvance + label.width > maxWidth) {
                rows.add(mutableListOf())
                x = 0
            }
            hasDot[i] = x > 0
            labelX[i] = if (hasDot[i]) x + dotAdvance else 0
            x = labelX[i] + label.width
            rows.last() += i
        }
        val rowHeights = rows.map { row -> row.maxOf { labels[it].height } }
        // The width is coerced because such an over-wide label can push its row past maxWidth.
        val width = rows.maxOf { row -> row.maxOf { labelX[it] + labels[it].width } }
            .coerceAtMost(maxWidth)
        // Gaps fall only between rows, so three rows add two vGaps.
        val height = rowHeights.sum() + vGap * (rows.size - 1)

        return layout(width, height) {
            var top = 0
            rows.forEachIndexed { r, row ->
                val rowHeight = rowHeights[r]
                row.forEach { i ->
                    val label = labels[i]
                    // The label is centred on the row height, which is taken from labels only.
                    label.placeRelative(labelX[i], top + (rowHeight - label.height) / 2)
                    if (hasDot[i]) {
                        val chip = chips[i]
                        // The chip ends hGap before its label, so it sits in the middle of its
                        // advance. Chips of row-starting labels are measured but never placed.
                        chip.placeRelative(labelX[i] - hGap - chip.width, top + (rowHeight - chip.height) / 2)
                    }
                }
                top += rowHeight + vGap
            }
        }
    }
}
