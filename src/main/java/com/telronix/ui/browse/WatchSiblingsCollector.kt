/*
 * Passes the items of each Content state to SiblingVideos.note under the view model's chatId, but
 * only while its query is blank.
 */
package com.telronix.ui.browse

import com.telronix.data.SiblingVideos
import com.telronix.ui.components.UiState
import kotlinx.coroutines.flow.FlowCollector

internal class WatchSiblingsCollector(
    private val viewModel: MediaListViewModel
) : FlowCollector<UiState<MediaListState>> {
    override suspend fun emit(state: UiState<MediaListState>) {
        if (state is UiState.Content && viewModel.query.isBlank()) {
            SiblingVideos.note(viewModel.chatId, state.value.items)
        }
    }
}
