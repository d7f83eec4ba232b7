/*
 * Publishes hiddenBySize to _hiddenNotice once, the first time unfiltered Content arrives with a
 * positive count.
 */
package com.telronix.ui.browse

import com.telronix.ui.components.UiState
import kotlinx.coroutines.flow.FlowCollector

internal class WatchHiddenCollector(
    private val viewModel: MediaListViewModel
) : FlowCollector<UiState<MediaListState>> {
    override suspend fun emit(state: UiState<MediaListState>) {
        if (viewModel.toldHidden || viewModel.query.isNotBlank() || state !is UiState.Content) {
            return
        }

        val hidden = viewModel.hiddenBySize

        if (hidden <= 0) {
            return
        }

        // toldHidden latches on the view model, so every later emission returns early.
        viewModel.toldHidden = true
        viewModel._hiddenNotice.value = hidden
    }
}
