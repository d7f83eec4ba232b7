/*
 * Queues changed chat ids and launches one flush job at a time that waits for idle, then hands the
 * batch to chatsChanged.
 */
package com.telronix.ui.browse

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ChangedChatsCollector(private val viewModel: HomeViewModel) : FlowCollector<Set<Long>> {
    override suspend fun emit(value: Set<Long>) {
        viewModel.changedWhileBusy += value
        if (viewModel.changedFlush?.isActive == true) return
        viewModel.changedFlush = viewModel.viewModelScope.launch {
            viewModel.untilIdle()
            // Snapshot before clearing, since the set is reused for later emissions.
            val batch = viewModel.changedWhileBusy.toSet()
            viewModel.changedWhileBusy.clear()
            viewModel.chatsChanged(batch)
        }
    }
}
