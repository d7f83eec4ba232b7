package com.telronix.ui.components

import androidx.compose.ui.Modifier

import com.telronix.data.MediaItem
import com.telronix.data.PlaybackWarmup

/**
 * Warms playback for [item] on signs of intent: a press, a pointer hovering
 * over the row, or focus resting on it.
 *
 * A no-op when [item] is null and while [PlaybackWarmup.onIntent] is off.
 */
fun Modifier.warmUpOnIntent(item: MediaItem?): Modifier {
    // Returning this adds no node, so null or disabled rows get no pointer or focus handling.
    if (item == null || !PlaybackWarmup.onIntent) return this
    return this then WarmUpElement(item)
}
