package com.telronix.ui.online

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.telronix.online.MetaEpisode
import com.telronix.online.MetaInfo
import com.telronix.online.MetaKind
import com.telronix.online.OnlineMetadata
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Episodes of one season of a show: starts from the cached list, if any, and loads
// it on the IO dispatcher only when nothing was cached yet.
@Composable
fun rememberSeasonEpisodes(meta: MetaInfo?, season: Int): List<MetaEpisode>? {
    val online = OnlineMetadata.current ?: return null
    if (meta == null || meta.kind != MetaKind.Show) return null
    // The producer reruns whenever meta or season changes; callers see the cached list or null
    // until a load finishes.
    val listed by produceState(online.peekSeason(meta, season), meta, season) {
        // A cached season is kept as is, so no IO load runs for it.
        if (value == null) {
            value = withContext(Dispatchers.IO) { online.loadSeason(meta, season) }
        }
    }
    return listed
}
