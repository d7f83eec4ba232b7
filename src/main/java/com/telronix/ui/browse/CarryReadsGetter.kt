/*
 * Binds the map's get, so lookups see later changes to it.
 */
package com.telronix.ui.browse

import com.telronix.data.MediaItem

private fun carryReadsGetter(map: HashMap<String, MediaItem>): (String) -> MediaItem? = map::get
