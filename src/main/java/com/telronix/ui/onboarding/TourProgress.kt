package com.telronix.ui.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * The current position in the tour, kept as snapshot state.
 */
class TourProgress(
    /**
     * The pages to show, in order. Must not be empty.
     */
    val pages: List<TourPage>,
    start: Int = 0,
) {
    init {
        // With no pages, lastIndex is -1 and the coerceIn below would throw, so this check fails
        // first with a clearer message.
        require(pages.isNotEmpty()) { "a tour with no pages is not shown" }
    }

    /**
     * An out-of-range start is clamped: 9 with three pages gives 2, and -1 gives 0.
     */
    var index by mutableIntStateOf(start.coerceIn(0, pages.lastIndex))
        private set

    val page: TourPage get() = pages[index]
    val isFirst: Boolean get() = index == 0
    val isLast: Boolean get() = index == pages.lastIndex

    /** Advance one page; `false` once the pages run out. */
    fun next(): Boolean {
        if (isLast) return false
        index += 1
        return true
    }

    /** Step back one page; `false` on the first page. */
    fun back(): Boolean {
        if (isFirst) return false
        index -= 1
        return true
    }

}
