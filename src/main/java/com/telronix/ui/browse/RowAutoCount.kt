package com.telronix.ui.browse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.telronix.data.ChatPicking
import kotlinx.coroutines.flow.first

/** counts this one row, held until nothing is racing, the list has stopped
 * scrolling and the row is on screen */
internal class RowAutoCount(
    private val model: AddChatsViewModel,
    private val row: ChatPicking.Row,
    private val listState: LazyListState,
    private val racing: MutableState<Boolean>,
) {
    suspend fun countWhenIdle() {
        // snapshotFlow re-reads these states after every change, and first returns on the first
        // idle value.
        snapshotFlow {
            racing.value ||
                listState.isScrollInProgress ||
                listState.layoutInfo.visibleItemsInfo.none { it.key == row.id }
        }.first { waiting -> !waiting }

        // This is never reached if the coroutine is cancelled while waiting.
        model.count(row.id)
    }
}
