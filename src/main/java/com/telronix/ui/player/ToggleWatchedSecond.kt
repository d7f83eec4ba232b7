package com.telronix.ui.player

import com.telronix.data.MediaItem

/**
 * Toggle the chosen episode's watched state.
 */

internal class ToggleWatchedSecond(
	private val actions: EpisodesActions,
	private val chosen: MediaItem
) : () -> Unit {
	/**
	 * Forwards the captured item unchanged, the same as ToggleWatchedFirst does.
	 */
	override fun invoke() {
		actions.onToggleWatched(chosen)
	}
}
