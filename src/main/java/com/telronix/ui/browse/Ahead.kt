/*
 * Bundles a media item with two display flags, show and logo.
 */
package com.telronix.ui.browse

import com.telronix.data.MediaItem

data class Ahead(val item: MediaItem, val show: Boolean, val logo: Boolean)
