package com.telronix.ui.browse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.telronix.data.ChatPicking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Moves focus to the row at [at] (clamped to the shown list). Does nothing
 * while an earlier jump is still running. [racing] stays true until 400 ms
 * after the latest jump; the row is scrolled into view only when it is not
 * already visible, and focus is requested one frame later.
 */
private fun focusRow(
    jump: Array<Job?>,
    settle: Array<Job?>,
    scope: CoroutineScope,
    nowShown: State<List<ChatPicking.Row>>,
    racing: MutableState<Boolean>,
    lazyIndex: HashMap<Long, Int>,
    listState: LazyListState,
    rowFocus: HashMap<Long, FocusRequester>,
    at: Int,
) {
    val shown = nowShown.value
    // An empty list has no row to focus, and coerceIn(0, -1) would throw. A new jump is dropped
    // rather than queued while one is running.
    if (shown.isEmpty() || jump[0]?.isActive == true) return
    // Out-of-range targets are clamped, e.g. at = 12 with 5 rows focuses index 4.
    val row = shown[at.coerceIn(0, shown.lastIndex)]
    racing.value = true
    // Restarting the timer keeps racing true until 400 ms after the most recent jump.
    settle[0]?.cancel()
    settle[0] = scope.launch {
        delay(400L)
        racing.value = false
    }
    jump[0] = scope.launch {
        val index = lazyIndex[row.id]
        // Rows with no lazy index are not scrolled to. Rows already visible are left in place.
        if (index != null && listState.layoutInfo.visibleItemsInfo.none { it.key == row.id }) {
            // Keep one row of context above the target.
            listState.scrollToItem((index - 1).coerceAtLeast(0))
        }
        // Let the scrolled rows compose before asking for focus.
        withFrameNanos { }
        // A failed focus request is swallowed.
        rowFocus[row.id]?.let { runCatching { it.requestFocus() } }
    }
}

/**
 * Scrolls the list back to the top and, a frame later, focuses the rail
 * entry of the current scope on TV or the first chip otherwise.
 */
private fun toTop(
    scope: CoroutineScope,
    listState: LazyListState,
    tv: Boolean,
    railFocus: Map<ChatPicking.Scope, FocusRequester>,
    chipFocus: FocusRequester,
    state: State<AddChatsViewModel.State>,
) {
    scope.launch {
        listState.scrollToItem(0)
        withFrameNanos { }
        // getValue throws for a scope missing from railFocus, and that failure is swallowed here
        // too.
        runCatching {
            (if (tv) railFocus.getValue(state.value.scope) else chipFocus).requestFocus()
        }
    }
}

/**
 * Switches the model to [chosen] and, once the new list has had two frames
 * to compose, focuses the row last visited in that scope (or the first row).
 */
private fun intoList(
    model: AddChatsViewModel,
    scope: CoroutineScope,
    lastIn: HashMap<ChatPicking.Scope, Long>,
    nowShown: State<List<ChatPicking.Row>>,
    nowPlace: State<HashMap<Long, Int>>,
    jump: Array<Job?>,
    settle: Array<Job?>,
    racing: MutableState<Boolean>,
    lazyIndex: HashMap<Long, Int>,
    listState: LazyListState,
    rowFocus: HashMap<Long, FocusRequester>,
    chosen: ChatPicking.Scope,
) {
    model.scope(chosen)
    scope.launch {
        withFrameNanos { }
        withFrameNanos { }
        if (nowShown.value.isEmpty()) return@launch
        // If the scope has no remembered row, or that row is no longer placed, focus falls back to
        // row 0.
        val back = lastIn[chosen]?.let { nowPlace.value[it] }
        focusRow(jump, settle, scope, nowShown, racing, lazyIndex, listState, rowFocus, back ?: 0)
    }
}
