/*
 * Passes the item list of each Content UI state to PromoCoverBook.observe.
 */
package com.telronix.ui.browse

import com.telronix.ui.components.PromoCoverBook
import com.telronix.ui.components.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class MediaListStateCollector(
    private val scope: CoroutineScope,
) : FlowCollector<UiState<MediaListState>> {

    /**
     * Other states or a null list are skipped, and exceptions from observe are swallowed, so
     * collection goes on.
     */
    override suspend fun emit(value: UiState<MediaListState>) {
        (value as? UiState.Content)?.value?.items?.let { list ->
            runCatching { PromoCoverBook.observe(list) }
        }
    }
}
