package com.telronix.ui.player

import com.telronix.data.MediaItem

/**
 * Toggle the chosen episode's watched state.
 */

internal class ToggleWatchedFirst(
	private val actions: EpisodesActions,
	private val chosen: MediaItem
) : () -> Unit {
	/**
	 * The item is fixed at construction, so every call toggles that same episode.
	 */
	override fun invoke() {
		actions.onToggleWatched(chosen)
	}
}
