/*
 * On each true emission, waits for idle, then calls retryFailed; false emissions do nothing.
 */
package com.telronix.ui.browse

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionRetryCollector(private val viewModel: HomeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) return
        viewModel.untilIdle()
        viewModel.retryFailed()
    }
}
