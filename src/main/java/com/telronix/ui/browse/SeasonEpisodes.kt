/*
 * Loads the online episode list for the season index held in selected, reading it once at call
 * time.
 */
package com.telronix.ui.browse

import androidx.compose.runtime.MutableIntState
import com.telronix.online.MetaEpisode
import com.telronix.online.MetaInfo
import com.telronix.online.OnlineMetadata

internal suspend fun seasonEpisodes(
    online: OnlineMetadata,
    meta: MetaInfo,
    selected: MutableIntState,
): List<MetaEpisode> = online.season(meta, selected.intValue)
