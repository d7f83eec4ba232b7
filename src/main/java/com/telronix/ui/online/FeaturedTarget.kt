/*
 * Holds a media item together with its parsed name, an optional metadata query and a refused flag.
 */
package com.telronix.ui.online

import com.telronix.data.MediaItem
import com.telronix.data.ParsedName
import com.telronix.online.MetaQuery

internal class FeaturedTarget(
    val item: MediaItem,
    val query: MetaQuery?,
    val name: ParsedName,
    val refused: Boolean,
)
