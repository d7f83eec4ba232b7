package com.telronix.ui.components

import androidx.compose.foundation.lazy.LazyListPrefetchStrategy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.telronix.data.Thumbnails
import com.telronix.ui.theme.Motion

// Cache window sized as a fraction of the viewport (ahead, behind). TV rows get a small window,
// TV columns a larger one; light builds use half of the default window.
@Composable
private fun rememberAheadWindow(column: Boolean = false): LazyLayoutCacheWindow {
    val light = Thumbnails.light
    val tv = Motion.television
    // Keyed on all three inputs so the window is rebuilt when the build mode or orientation
    // changes.
    return remember(light, tv, column) {
        when {
            // TV is checked before light, so a light TV build still gets the TV windows; 0.6f
            // ahead means 60% of the viewport is kept composed beyond the leading edge.
            tv && column -> LazyLayoutCacheWindow(0.6f, 0.3f)
            tv -> LazyLayoutCacheWindow(0.25f, 0f)
            light -> LazyLayoutCacheWindow(0.5f, 0.25f)
            else -> LazyLayoutCacheWindow(1f, 0.5f)
        }
    }
}

/** A [rememberLazyListState] whose measured viewport drives a scroll-direction prefetch window. */
@Composable
fun rememberAheadListState(
    initialFirstVisibleItemIndex: Int = 0,
    initialFirstVisibleItemScrollOffset: Int = 0,
    column: Boolean = false,
): LazyListState = rememberLazyListState(
    cacheWindow = rememberAheadWindow(column),
    initialFirstVisibleItemIndex = initialFirstVisibleItemIndex,
    initialFirstVisibleItemScrollOffset = initialFirstVisibleItemScrollOffset,
)

/** A [rememberLazyGridState] whose measured viewport drives a scroll-direction prefetch window. */
@Composable
fun rememberAheadGridState(
    initialFirstVisibleItemIndex: Int = 0,
    initialFirstVisibleItemScrollOffset: Int = 0,
): LazyGridState = rememberLazyGridState(
    cacheWindow = rememberAheadWindow(column = true),
    initialFirstVisibleItemIndex = initialFirstVisibleItemIndex,
    initialFirstVisibleItemScrollOffset = initialFirstVisibleItemScrollOffset,
)

/**
 * A [rememberLazyListState] that prefetches with [JumpAheadPrefetch] when [enabled], and with the
 * default [LazyListPrefetchStrategy] otherwise.
 */
@Composable
fun rememberJumpAheadListState(enabled: Boolean, behind: Int = 2): LazyListState =
    rememberLazyListState(
        prefetchStrategy = remember(enabled, behind) {
            // Keyed on behind too, so changing it swaps in a new strategy instead of keeping the
            // old count.
            if (enabled) JumpAheadPrefetch(behind) else LazyListPrefetchStrategy()
        },
    )

/**
 * Keeps [state] at the leading edge: once the list has been at the start, a settled position away
 * from it is scrolled back to item 0, unless a scroll is in progress or [moved] reports a move.
 */
@Composable
fun KeepAtStart(state: LazyListState, moved: () -> Boolean = { false }) {
    // The effect is keyed only on state; this lets it read the latest moved lambda without
    // restarting.
    val movedNow = rememberUpdatedState(moved)
    LaunchedEffect(state) {
        // A list that opens away from the start is never pulled back until it has reached item 0
        // once.
        var atStart =
            state.firstVisibleItemIndex == 0 && state.firstVisibleItemScrollOffset == 0

        snapshotFlow {
            Triple(
                state.firstVisibleItemIndex,
                state.firstVisibleItemScrollOffset,
                state.isScrollInProgress,
            )
        }.collect { (index, offset, scrolling) ->
            when {
                // Checked first so a user scroll or reported move away is kept rather than undone.
                scrolling || movedNow.value() -> atStart = false
                index == 0 && offset == 0 -> atStart = true
                // Settled away from 0 after being at the start; scrolling back re-emits index 0,
                // which re-arms atStart.
                atStart -> state.scrollToItem(0)
            }
        }
    }
}
