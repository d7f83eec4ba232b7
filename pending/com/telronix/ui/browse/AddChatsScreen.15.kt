package com.telronix.ui.browse

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatPicking
import com.telronix.i18n.Messages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Lazy list content of the chat picker: off TV the header, search box and scope chips, then
// the loading, partial and empty states, and finally each band's label and rows.
private fun LazyListScope.addChatsListContent(
    tv: Boolean,
    required: Boolean,
    s: Messages,
    compact: Boolean,
    listComplete: Boolean,
    partial: Boolean,
    rows: List<ChatPicking.Row>,
    bands: Map<ChatPicking.Band, List<ChatPicking.Item>>,
    holding: Boolean,
    leave: () -> Unit,
    searchBox: @Composable () -> Unit,
    model: AddChatsViewModel,
    chipFocus: FocusRequester,
    stateDelegate: State<AddChatsViewModel.State>,
    onRetry: () -> Unit,
    sendLogs: @Composable () -> Unit,
    lazyIndex: HashMap<String, Int>,
    listState: LazyListState,
    rowFocus: HashMap<String, FocusRequester>,
    foldOpenState: MutableState<Boolean>,
    countWords: CountWords,
    tick: (String) -> Unit,
    racingState: MutableState<Boolean>,
    lastIn: HashMap<String, Long>,
    onRowState: MutableState<Boolean>,
    lastRowState: MutableState<String?>,
    held: IntArray,
    rtl: Boolean,
    nowPlaceState: State<Int>,
    doneReady: Boolean,
    doneFocus: FocusRequester,
    scope: CoroutineScope,
    railFocus: Map<String, FocusRequester>,
    nowShownState: State<Boolean>,
    jump: Array<Job?>,
    settle: Array<Job?>,
    foldFocusState: MutableState<Boolean>,
) {
    // Counts the items added so far, so each band's rows can be mapped to their lazy index.
    with(CountingScope(this)) {
        if (!tv) {
            val headingText = if (required) s.pickerGateTitle else s.pickerChooseChats
            val blurbText = if (required) s.pickerGateBody else s.pickerBlurbOnly
            if (compact) {
                item(key = "title") { pickerHeaderItem(blurbText, required, s, leave, headingText) }
            } else {
                // A required picker gets no back item in the full layout.
                if (!required) {
                    item(key = "back") { backItem(s, leave) }
                }
                item(key = "title") { titleItem(headingText, blurbText) }
            }
            item(key = "search") { searchItem(searchBox) }
            item(key = "scopes") { scopesItem(s, model, chipFocus, stateDelegate) }
        }
        // A partial list shows the retry item instead of the loading one.
        if (!listComplete && !partial) {
            item(key = "loading") { loadingItem(s) }
        }
        if (partial) {
            item(key = "partial") { partialItem(s, onRetry, sendLogs) }
        }
        // The empty item can appear beside the loading or partial item. It is given both flags to
        // choose its text.
        if (rows.isEmpty()) {
            item(key = "empty") { emptyItem(s, listComplete, partial, stateDelegate) }
        }

        // This comes to 16 + 52 + 12 = 80dp on TV and 16 + 44 + 12 = 72dp elsewhere.
        val divider = 16.dp + (if (tv) 52.dp else 44.dp) + 12.dp

        for ((band, inBand) in bands) {
            // While holding, only the saved band is listed; the recommended one shows a skeleton.
            if (holding && band != ChatPicking.Band.Saved) continue
            // A single band gets no label. While holding, the saved band keeps its label because
            // the skeleton band follows with its own.
            val label = if (bands.size <= 1 && !holding) null else bandLabel(band, s)
            if (label != null) {
                item(key = "band-$band") { bandHeaderItem(label) }
            }
            if (band == ChatPicking.Band.Recommended && stateDelegate.value.belowBar) {
                item(key = "below-bar") { belowBarItem(s) }
            }
            // count is read after the band label and below-bar items are added, so each row's
            // entry in lazyIndex is its absolute position in the list. For example, with 5 items
            // before it, the band's third row maps to 7.
            val base = count
            inBand.forEachIndexed { i, entry ->
                lazyIndex[itemRow(entry).id] = base + i
            }
            // Keys are the same row ids used in lazyIndex, so an id must not repeat across bands:
            // Compose rejects duplicate lazy keys.
            itemsIndexed(inBand, key = { _, entry -> itemRow(entry).id }) { index, entry ->
                PickRow(
                    index, entry, listState, model, rowFocus, inBand, divider, s, rows, stateDelegate,
                    foldOpenState, tv, countWords, tick, racingState, lastIn, onRowState, lastRowState,
                    held, rtl, nowPlaceState, doneReady, doneFocus, scope, railFocus, chipFocus,
                    nowShownState, jump, settle, lazyIndex, foldFocusState,
                )
            }
        }

        // The skeleton comes after every listed band and holds five placeholder rows.
        if (holding) {
            item(key = "band-recommended-held") {
                Column {
                    BandLabel(s.pickerBandRecommended)
                    PickSkeleton(5, tv, divider)
                }
            }
        }
    }
}
