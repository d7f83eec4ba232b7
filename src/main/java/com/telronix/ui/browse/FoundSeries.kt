package com.telronix.ui.browse

import com.telronix.data.EpisodeGuide
import com.telronix.data.MediaItem
import com.telronix.data.Series
import com.telronix.online.KnownMedia

// Finds the series an item belongs to among all known media.
internal suspend fun foundSeries(item: MediaItem): Series =
    EpisodeGuide.seriesOf(item, KnownMedia.all())
