/*
 * Suspends until the view model is idle and does nothing else.
 */
package com.telronix.ui.browse

private suspend fun HomeViewModel.fetchRecentUntilIdle() {
    untilIdle()
}
