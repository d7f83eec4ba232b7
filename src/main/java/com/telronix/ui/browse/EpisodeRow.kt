package com.telronix.ui.browse

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.data.SeriesEpisode
import com.telronix.data.WatchPoint
import com.telronix.online.MetaEpisode
import com.telronix.ui.components.MediaArt
import com.telronix.ui.components.ProgressLine
import com.telronix.ui.components.TileBadgeInset
import com.telronix.ui.components.WatchedBadge
import com.telronix.ui.components.rememberCover
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.online.MetaPicture
import com.telronix.ui.theme.OnArt
import com.telronix.ui.theme.OnArtMuted
import com.telronix.ui.theme.Tone

/**
 * One episode in a list: its still (else [item]'s thumbnail) with how far it was watched, its code
 * and [title], and whether it plays now or comes next. [onSecondary] on a long press; [extra] goes
 * on the clickable part; [overVideo] draws the words for the player's dark picture.
 */
@Composable
fun EpisodeRow(
    episode: SeriesEpisode,
    point: WatchPoint?,
    done: Boolean,
    isNext: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    onSecondary: () -> Unit,
    item: MediaItem,
    isCurrent: Boolean,
    overVideo: Boolean,
    extra: Modifier,
    title: String,
    listed: MetaEpisode?,
) {
    val s = LocalStrings.current
    val mark = when {
        isCurrent -> s.playerPlaying
        isNext -> s.playerNext
        else -> null
    }
    Row(
        modifier.fillMaxWidth().then(extra).combinedClickable(onLongClick = onSecondary, onClick = onClick).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(128.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp))) {
            val still = listed?.stillUrl
            if (still != null) MetaPicture(still, Modifier.fillMaxSize())
            else MediaArt(item.miniThumbnail, item.thumbnailFileId, Modifier.fillMaxSize(), cover = rememberCover(item))
            if (done) WatchedBadge(Modifier.align(Alignment.TopEnd).padding(TileBadgeInset))
            point?.let { ProgressLine(it.fraction, Modifier.align(Alignment.BottomCenter)) }
        }
        Column(Modifier.weight(1f)) {
            Text(
                listOfNotNull(s.seriesEpisodeShort(episode.season, episode.episode), mark).joinToString("  ·  "),
                color = if (isCurrent) Tone.accent else if (overVideo) OnArtMuted else Tone.muted,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(title, color = if (overVideo) OnArt else Tone.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
