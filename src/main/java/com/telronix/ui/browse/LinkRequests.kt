package com.telronix.ui.browse

import com.telronix.data.MediaItem
import com.telronix.data.TgLink

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Pending link and play requests; each is taken once by whoever handles it.
 */
object LinkRequests {
    private val _asked = MutableStateFlow<TgLink?>(null)
    val asked: StateFlow<TgLink?> = _asked.asStateFlow()

    fun ask(link: TgLink) {
        // A newer link replaces one not yet taken; an equal link emits nothing new.
        _asked.value = link
    }

    /**
     * Clears after reading, so a second take returns null until the next ask.
     */
    fun take(): TgLink? = _asked.value.also { _asked.value = null }

    /** A video to play, with the title of its chat. */
    data class PlayAsk(
        val item: MediaItem,
        val chatTitle: String,
    )

    private val _plays = MutableStateFlow<PlayAsk?>(null)
    val plays: StateFlow<PlayAsk?> = _plays.asStateFlow()

    fun play(
        item: MediaItem,
        chatTitle: String = "",
    ) {
        _plays.value = PlayAsk(item, chatTitle)
    }

    fun takePlay(): PlayAsk? = _plays.value.also { _plays.value = null }
}
