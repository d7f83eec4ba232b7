package com.telronix.ui.browse

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * The detail's reading/facts split as a measure rather than equal weights.
 *
 * When the pane honours both floors, the story takes up to its reading width
 * (leaving room for the facts' floor) and the facts column takes the remainder
 * up to its own ceiling. Otherwise the facts go below the reading.
 */
internal val StoryBesideFacts = object : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val width = constraints.maxWidth
        val gap = COLUMN_GAP.roundToPx()
        // If the pane is narrower than both floors plus the gap, the columns stack.
        val floors = READING_MIN.roundToPx() + gap + FACTS_MIN.roundToPx()
        val stacked = width < floors
        // Dropping the minimums lets each column be narrower and shorter than the pane.
        val loose = constraints.copy(minWidth = 0, minHeight = 0)

        return if (!stacked) {
            // Pane-sized when the pane is smaller than the reading width.
            val story = minOf(READING.roundToPx(), width - gap - FACTS_MIN.roundToPx())
            // There must be exactly two children: the reading at index 0 and the facts at index 1.
            val reading = measurables[0].measure(loose.copy(maxWidth = story))
            // An empty reading column collapses out, facts start at the left edge.
            val factsX = if (reading.width == 0) 0 else story + gap
            val facts = measurables[1].measure(
                loose.copy(maxWidth = minOf(FACTS_MAX.roundToPx(), width - factsX)),
            )
            // The row is as tall as the taller of the two columns.
            layout(width, maxOf(reading.height, facts.height)) {
                reading.place(0, 0)
                facts.place(factsX, 0)
            }
        } else {
            val reading = measurables[0].measure(loose.copy(maxWidth = minOf(READING.roundToPx(), width)))
            val facts = measurables[1].measure(loose.copy(maxWidth = minOf(FACTS_MAX.roundToPx(), width)))
            // An empty reading collapses out of the layout, leaving no stray gap.
            val factsY = if (reading.height == 0) 0 else reading.height + STACK_GAP.roundToPx()
            layout(width, factsY + facts.height) {
                reading.place(0, 0)
                facts.place(0, factsY)
            }
        }
    }
}
