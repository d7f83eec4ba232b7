/*
 * Only waits for the view model's idle state, fetching nothing itself.
 */
package com.telronix.ui.browse

private suspend fun HomeViewModel.fetchRowUntilIdle() {
    untilIdle()
}
