/*
 * Clears the view model's refreshing flag when the busy flow emits false, ignoring true.
 */
package com.telronix.ui.browse

import kotlinx.coroutines.flow.FlowCollector

internal class BusyRefreshCollector(private val viewModel: HomeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) viewModel._refreshing.value = false
    }
}
