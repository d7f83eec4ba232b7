/*
 * Captures the actions and one media item up front, so each later invocation passes that item to
 * onPlay.
 */
package com.telronix.ui.player

import com.telronix.data.MediaItem

/**
 * Play the chosen episode.
 */

internal class PlayEpisodeClick(
	private val actions: EpisodesActions,
	private val chosen: MediaItem
) : () -> Unit {
	override fun invoke() {
		actions.onPlay(chosen)
	}
}
