/*
 * Renders one entry of the Add Chats lazy list by index, choosing between a fold row, a gone-chat
 * row and a pickable chat row. The class holds the list's shared state and is called once per
 * visible item. Each call resolves the item to a row and starts an auto-count effect for live
 * chats. It then runs a focus effect keyed on the row and builds a card modifier from the shared
 * navigation state. Finally it hands that modifier to the chosen row composable, with callbacks
 * wrapped in small classes bound to the model and row.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import com.telronix.data.ChatPicking
import com.telronix.data.ChatSuggestions
import com.telronix.i18n.Messages
import com.telronix.ui.components.GroupPlace
import com.telronix.ui.components.groupedCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** One entry of the Add Chats list: a folded group, a gone chat or a pickable chat. */
internal class AddChatsItemContent(
    private val items: List<ChatPicking.Item>,
    private val listState: LazyListState,
    private val model: AddChatsViewModel,
    private val rowFocus: HashMap<Long, FocusRequester>,
    private val inBand: List<ChatPicking.Row>,
    private val divider: Dp,
    private val s: Messages,
    private val rows: List<ChatPicking.Row>,
    private val state: State<AddChatsViewModel.State>,
    private val foldOpen: MutableState<Set<ChatPicking.Band>>,
    private val tv: Boolean,
    private val countWords: CountWords,
    private val tick: (Boolean) -> Unit,
    private val racing: MutableState<Boolean>,
    private val lastIn: HashMap<ChatPicking.Scope, Long>,
    private val onRow: MutableState<Long?>,
    private val lastRow: MutableState<Long?>,
    private val held: IntArray,
    private val rtl: Boolean,
    private val nowPlace: State<HashMap<Long, Int>>,
    private val doneReady: Boolean,
    private val doneFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val railFocus: Map<ChatPicking.Scope, FocusRequester>,
    private val chipFocus: FocusRequester,
    private val nowShown: State<List<ChatPicking.Row>>,
    private val jump: Array<Job?>,
    private val settle: Array<Job?>,
    private val lazyIndex: HashMap<Long, Int>,
    private val foldFocus: MutableState<Long?>,
) {
    /**
     * Operator form lets callers write content(scope, index); it only delegates to itemContent.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) = itemContent(itemScope, index)

    @Composable
    private fun itemContent(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // Folded items also resolve to a row, and its id keys the effects and focus requester
        // below.
        val row = itemRow(item)
        // Auto-count starts only for chat items outside the Gone band. Keying LaunchedEffect on
        // row.id cancels and restarts it when this slot shows a different row.
        if (item is ChatPicking.Item.Chat && row.band != ChatPicking.Band.Gone) {
            LaunchedEffect(row.id) { RowAutoCount(model, row, listState, racing).countWhenIdle() }
        }
        // Read on each recomposition, so a change to ticked recomposes this item.
        val selected = state.value.ticked.contains(row.id)
        // Remembered per row id, so a slot that shows another chat gets a fresh requester instead
        // of keeping the old one.
        val requester = remember(row.id) { FocusRequester() }
        // Keyed on row.id, so the effect is disposed and run again whenever the row changes; it
        // receives the shared rowFocus map and this requester.
        DisposableEffect(row.id, RowFocusEffect(rowFocus, row, requester))
        // The shared navigation state, this row's id and its requester go into rowModifier.
        // groupedCard then shapes the cell as first when index is 0 and last when index equals
        // inBand.lastIndex; with three in-band rows, index 2 is last.
        val cardCell = rowModifier(
            lastIn,
            onRow,
            lastRow,
            state,
            held,
            listState,
            rtl,
            tv,
            nowPlace,
            doneReady,
            doneFocus,
            scope,
            railFocus,
            chipFocus,
            nowShown,
            jump,
            settle,
            racing,
            lazyIndex,
            rowFocus,
            row.id,
            requester,
        ).groupedCard(
            GroupPlace(index == 0, index == inBand.lastIndex),
            divider,
        )
        // Folded is tested first, so the Gone check below only ever sees chat items; the label
        // comes from pickerFold with item.count.
        if (item is ChatPicking.Item.Folded) {
            FoldRow(
                s.pickerFold(item.count),
                cardCell,
                FoldToggle(rows, item, state, foldFocus, foldOpen),
            )
        } else if (row.band == ChatPicking.Band.Gone) {
            // Gone chats get a single toggle callback, with no tick, count or star actions.
            GoneRow(row, tv, cardCell, ToggleRow(model, row))
        } else {
            // The shape is derived from whatever counted holds for this row's id.
            val shape = ChatSuggestions.shape(state.value.counted[row.id])
            PickRow(
                row,
                selected,
                shape,
                countWords,
                tv,
                ToggleTick(tick, selected, model, row),
                CountAgain(model, row),
                ToggleStar(model, row),
                cardCell,
            )
        }
    }
}
