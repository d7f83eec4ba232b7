/*
 * Ignores the contents of each emitted id set and asks the view model to publish again.
 */
package com.telronix.ui.browse

import kotlinx.coroutines.flow.FlowCollector

internal class FollowKidsLockCollector(
    private val viewModel: ChatListViewModel,
) : FlowCollector<Set<Long>> {
    override suspend fun emit(value: Set<Long>) = viewModel.publish()
}
