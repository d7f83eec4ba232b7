/*
 * Uses the current online source to match an item; returns null when no source is set, otherwise
 * found must be non-null.
 */
package com.telronix.ui.online

import com.telronix.data.MediaItem
import com.telronix.data.ParsedName
import com.telronix.online.MatchedMeta
import com.telronix.online.MetaInfo
import com.telronix.online.OnlineMetadata

suspend fun matchOnline(item: MediaItem, name: ParsedName, found: MetaInfo?): MatchedMeta? =
    OnlineMetadata.current?.matched(item, name, found!!)
