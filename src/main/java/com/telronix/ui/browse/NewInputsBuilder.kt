/*
 * Packs the four arguments, in order, into a HomeViewModel.NewInputs without changing them.
 */
package com.telronix.ui.browse

import com.telronix.data.MediaItem

internal fun buildNewInputs(
    tracked: HomeViewModel.Tracked,
    found: Map<String, List<MediaItem>>,
    loaded: Map<Long, List<MediaItem>>,
    recent: List<MediaItem>,
): HomeViewModel.NewInputs = HomeViewModel.NewInputs(tracked, found, loaded, recent)
