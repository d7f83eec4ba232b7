/*
 * Delegates to the view model's source for its recent media.
 */
package com.telronix.ui.browse

import com.telronix.data.MediaItem

internal suspend fun HomeViewModel.recentItems(): List<MediaItem> = source.recentMedia()
