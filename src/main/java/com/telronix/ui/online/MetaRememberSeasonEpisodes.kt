/*
 * Fetches one season's episode list for a title from the online source.
 */
package com.telronix.ui.online

import com.telronix.online.MetaEpisode
import com.telronix.online.MetaInfo
import com.telronix.online.OnlineMetadata

suspend fun rememberSeasonEpisodes(online: OnlineMetadata, meta: MetaInfo, season: Int): List<MetaEpisode> =
    online.season(meta, season)
