package com.telronix.ui.components

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListPrefetchScope
import androidx.compose.foundation.lazy.LazyListPrefetchStrategy
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.foundation.lazy.layout.NestedPrefetchScope

/**
 * Prefetch strategy that keeps a window of items in flight ahead of
 * (and a short tail behind) the viewport. See [JumpAheadWindow] for the logic.
 */
class JumpAheadPrefetch(behind: Int) : LazyListPrefetchStrategy {

    private val window = JumpAheadWindow(behind)

    /** Handles for in-flight prefetches, keyed by item index. */
    private val held = HashMap<Int, LazyLayoutPrefetchState.PrefetchHandle>()

    override fun LazyListPrefetchScope.onScroll(delta: Float, layoutInfo: LazyListLayoutInfo) {
        // A negative delta counts as forward; a zero delta keeps the last direction.
        if (delta != 0f) window.forward = delta < 0f
        refill(this, layoutInfo)
    }

    override fun LazyListPrefetchScope.onVisibleItemsUpdated(layoutInfo: LazyListLayoutInfo) =
        refill(this, layoutInfo)

    override fun NestedPrefetchScope.onNestedPrefetch(firstVisibleItemIndex: Int) {
        // Nested (per-item content) prefetch is not windowed by this strategy.
    }

    private fun refill(scope: LazyListPrefetchScope, layoutInfo: LazyListLayoutInfo) {
        // An empty viewport yields -1, which the window treats as invalid, so everything held is
        // cancelled.
        val first = layoutInfo.visibleItemsInfo.firstOrNull()?.index ?: -1
        val last = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        val change = window.update(first, last, layoutInfo.totalItemsCount) ?: return

        // Cancel drops before scheduling adds; adds follow the window's priority order.
        for (i in change.drop) held.remove(i)?.cancel()
        for (i in change.add) held[i] = scope.schedulePrefetch(i)
    }
}
