package com.telronix.ui.player

import com.telronix.data.MediaItem

/**
 * Callbacks of the episodes panel: play an episode, toggle its watched mark,
 * and switch autoplay.
 */
class EpisodesActions(
    val onPlay: (MediaItem) -> Unit,
    val onToggleWatched: (MediaItem) -> Unit,
    val onAutoplay: (Boolean) -> Unit,
)
