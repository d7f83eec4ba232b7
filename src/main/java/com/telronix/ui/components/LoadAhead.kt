/*
 * Triggers paging for lazy lists and grids, and renders the foot of a paged list. Each
 * LoadMoreAhead overload builds a near-end test from the current layout info and passes it to
 * LoadMoreWhen. LoadMoreWhen watches that test as a snapshot flow and calls the load callback each
 * time the test turns true. loadWhenShown does the same job for any element, firing when the
 * element enters the window. PageFoot shows either a failure with a retry button or a loading
 * skeleton.
 */
package com.telronix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.telronix.i18n.L
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Items ahead of the visible end at which the next page is fetched.
 */
const val LIST_AHEAD = 8
/**
 * Default for the LazyGridState overload.
 */
const val GRID_AHEAD = 18

/** Triggers [onLoadMore] as the list nears its end, while [enabled]. */
@Composable
fun LoadMoreAhead(
    state: LazyListState,
    enabled: Boolean,
    ahead: Int = LIST_AHEAD,
    onLoadMore: () -> Unit,
) = LoadMoreAhead(state, enabled, count = 0, ahead, onLoadMore)

/** As above, but only once the list holds at least [count] items. */
@Composable
fun LoadMoreAhead(
    state: LazyListState,
    enabled: Boolean,
    count: Int,
    ahead: Int = LIST_AHEAD,
    onLoadMore: () -> Unit,
) = LoadMoreWhen(
    key = state,
    enabled = enabled,
    onLoadMore = onLoadMore,
) {
    val info = state.layoutInfo
    val last = info.visibleItemsInfo.lastOrNull()?.index
    // The first overload passes count = 0, so this gate always holds there; with count = 20,
    // nothing loads while only 12 items exist.
    info.totalItemsCount >= count && nearEnd(last, info.totalItemsCount, ahead)
}

/**
 * Grid version, with no item-count gate.
 */
@Composable
fun LoadMoreAhead(
    state: LazyGridState,
    enabled: Boolean,
    ahead: Int = GRID_AHEAD,
    onLoadMore: () -> Unit,
) = LoadMoreWhen(
    key = state,
    enabled = enabled,
    onLoadMore = onLoadMore,
) {
    val info = state.layoutInfo
    val last = info.visibleItemsInfo.lastOrNull()?.index
    // With 50 items and ahead = 18, this turns true once the last visible index reaches 31.
    nearEnd(last, info.totalItemsCount, ahead)
}

@Composable
private fun LoadMoreWhen(key: Any, enabled: Boolean, onLoadMore: () -> Unit, near: () -> Boolean) {
    // Lets the running collector call the latest lambda without restarting the effect.
    val currentOnLoadMore by rememberUpdatedState(onLoadMore)
    // A change of key or enabled cancels the old collector; when enabled again, a fresh flow fires
    // at once if the list is already near its end.
    LaunchedEffect(key, enabled) {
        if (!enabled) return@LaunchedEffect
        // Only a change to true fires, not every scroll frame near the end; a new page raises the
        // total, which turns this false until the new end nears.
        snapshotFlow(near)
            .distinctUntilChanged()
            .collect { if (it) currentOnLoadMore() }
    }
}

/**
 * Fires [onShown] when the element enters the window with a non-empty size.
 */
fun Modifier.loadWhenShown(onShown: () -> Unit): Modifier = composed {
    val currentOnShown by rememberUpdatedState(onShown)
    var inView by remember { mutableStateOf(false) }
    // Keyed on inView, so it fires once per entry into view, not on every layout pass.
    LaunchedEffect(inView) { if (inView) currentOnShown() }
    onGloballyPositioned { coordinates ->
        val now = coordinates.isAttached &&
            coordinates.boundsInWindow().let { it.right - it.left > 0f && it.bottom - it.top > 0f }
        // Writes state only on change, so a layout pass with no change triggers no recomposition.
        if (now != inView) inView = now
    }
}

/**
 * True once [lastVisible] is within [ahead] items of the last of [total] items.
 */
fun nearEnd(lastVisible: Int?, total: Int, ahead: Int): Boolean =
    lastVisible != null && total > 0 && lastVisible >= total - 1 - ahead.coerceAtLeast(0)

/**
 * The end of a paged list: the failure and a retry when [failure] is set, else
 * [skeleton] while [loading], else nothing.
 */
@Composable
fun PageFoot(
    loading: Boolean,
    failure: String?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    skeleton: @Composable () -> Unit,
) {
    // A failure takes precedence over loading.
    when {
        failure != null -> Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = failure,
                color = Tone.muted,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f, fill = false),
            )
            OutlinedButton(onClick = onRetry) { Text(L.commonRetry) }
        }
        loading -> skeleton()
        else -> Unit
    }
}
