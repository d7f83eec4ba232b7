/*
 * Sets the new-episodes state, computing it on the work context unless no shows are tracked.
 */
package com.telronix.ui.browse

import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.loadNewEpisodes(inputs: HomeViewModel.NewInputs) {
    if (inputs.tracked.shows.isEmpty()) { _newEpisodes.value = emptyList(); return }
    _newEpisodes.value = withContext(work) { inputs.newEpisodes() }
}
