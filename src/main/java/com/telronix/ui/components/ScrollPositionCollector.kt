package com.telronix.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Tracks the list's first visible item and its offset to decide whether the
// scroll-to-top bar is shown. Near the top the bar is hidden. Moving to an
// earlier item shows it, and scrolling back within the same item shows it
// once at least `nudge` has been climbed, so a small nudge doesn't make it
// flicker. Scrolling down hides it. Nothing changes while the list is
// returning to the top.
private class ScrollPositionCollector(
    private val screenful: () -> Int,
    private var climbed: Float,
    private var last: Pair<Int, Int>,
    private val nudge: Float,
    private val returning: MutableState<Boolean>,
    private val shown: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        // Deep means at least a screenful down, and never fewer than 4 items; a screenful of 6
        // needs index 6.
        val deep =
            index >= maxOf(screenful(), 4)
        // While returning, positions are still recorded below but the bar and climb stay as they
        // are.
        if (!returning.value) {
            if (!deep) {
                shown.value = false
                climbed = 0f
            } else if (index < last.first) {
                shown.value = true
                climbed = 0f
            }
            // Moving to a later item hides the bar.
            else if (index > last.first) {
                shown.value = false
                climbed = 0f
            } else if (offset < last.second) {
                // The climb adds up across emissions; offsets 120 then 80 add 40.
                climbed += last.second - offset
                if (climbed >= nudge) shown.value = true
            } else if (offset > last.second) {
                shown.value = false
                climbed = 0f
            }
        }
        // Recorded even while returning, so the next comparison uses the latest position.
        last = value
    }
}
