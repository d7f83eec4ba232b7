package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telronix.data.Series
import com.telronix.data.SeriesProgress
import com.telronix.ui.components.CoverArt
import com.telronix.ui.components.GeneratedCover
import com.telronix.ui.components.MediaArt
import com.telronix.ui.components.PosterArt
import com.telronix.ui.components.ProgressLine
import com.telronix.ui.components.WatchedBadge
import com.telronix.ui.components.TileBadgeFill
import com.telronix.ui.components.TileBadgeHeight
import com.telronix.ui.components.TileBadgeInset
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.online.CardScore
import com.telronix.ui.online.MetaPicture
import com.telronix.ui.online.rememberMeta
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.tileFootScrim

/** Height of the episodes-count pill on a series tile. */
private val EPISODES_PILL = 22.dp

/**
 * The cover tile of a series: its picture, an episodes-count pill with the
 * watch progress below it, the score, and the corner badges.
 *
 * The cover can carry a caller-built [badge]; without one, [fresh] shows the
 * "new" tag in that corner.
 */
@Composable
fun SeriesArt(
    series: Series,
    progress: SeriesProgress,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    badge: (@Composable () -> Unit)? = null,
    poster: Boolean = false,
    fresh: Boolean = false,
    clip: Boolean = true,
) {
    val strings = LocalStrings.current
    val cover = series.cover
    val meta = rememberMeta(cover, showOnly = true)
    // Rebuilt only when the cover's chat or the series title changes, so recomposition keeps the
    // same generated face.
    val generated = remember(cover.chatId, series.title) {
        // Generated face named after the series rather than the cover episode.
        CoverArt.of(cover).copy(series.title, null)
    }
    // Fraction of episodes watched, 0f when the series has no episodes so there is no divide by
    // zero; 3 of 12 watched gives 0.25.
    val part = if (progress.total == 0) 0f else progress.watched / progress.total.toFloat()
    // Compact tiles use a tighter corner inset.
    val gap = if (compact) 6.dp else 8.dp

    // Posters use a 2:3 frame, other tiles 16:9; corners are rounded only while clip is true.
    Box(
            modifier
                .aspectRatio(if (poster) 2f / 3f else 16f / 9f)
                .then(if (clip) Modifier.clip(RoundedCornerShape(Corner.medium)) else Modifier),
            contentAlignment = Alignment.TopStart,
    ) {
        if (poster) {
            // The poster's fallback is the generated face without its text.
            val nameless = remember(generated) { generated.copy("") }
            PosterArt(
                    cover.miniThumbnail,
                    cover.thumbnailFileId,
                    nameless,
                    posterUrl = meta?.posterUrl,
                    modifier = Modifier.fillMaxSize(),
                    compactCover = compact,
            )
        } else {
            MediaArt(
                    cover.miniThumbnail,
                    cover.thumbnailFileId,
                    modifier = Modifier.fillMaxSize(),
                    // Generated face as the fallback; the backdrop is drawn on top.
                    fallback = {
                        GeneratedCover(
                                generated,
                                Modifier.fillMaxSize(),
                                compact = compact,
                        )
                    },
            )
            // Drawn after the thumbnail, so in this Box a backdrop from the metadata covers the
            // thumbnail or generated face.
            MetaPicture(meta?.backdropUrl, Modifier.fillMaxSize())
        }

        // The scrim comes after the pictures and before the text, so it darkens the art under the
        // pill and score.
        Box(Modifier.fillMaxSize().tileFootScrim())

        // Episodes count above the progress line, in the bottom-start corner.
        Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
        ) {
            // With a progress line the pill's bottom padding drops to 6dp so it sits just above
            // the line.
            Text(
                    strings.seriesEpisodesCount(series.episodeCount),
                    Modifier
                            .padding(start = gap, bottom = if (part > 0f) 6.dp else gap)
                            .heightIn(min = EPISODES_PILL)
                            .background(TileBadgeFill, CircleShape)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color.White,
                    maxLines = 1,
                    style =
                            MaterialTheme.typography.labelSmall.copy(
                                    fontWeight = FontWeight.SemiBold,
                            ),
            )
            // No progress line when nothing is watched or total is zero, and the pill then keeps
            // the full corner inset below it.
            if (part > 0f) {
                ProgressLine(part, inset = gap)
            }
        }

        // Only full-size tiles show the score.
        if (!compact) {
            // Raised to 8dp above the bottom while the progress line is shown.
            CardScore(meta, Modifier.align(Alignment.BottomEnd).padding(end = gap, bottom = if (part > 0f) 8.dp else gap))
        }

        if (progress.finished) {
            // The watched badge takes the top-start corner, so it never shares a corner with the
            // top-end badge.
            WatchedBadge(Modifier.align(Alignment.TopStart).padding(TileBadgeInset))
        }
        // A caller badge takes the top-end corner; otherwise a fresh series
        // shows the new tag there.
        if (badge != null) {
            Box(Modifier.align(Alignment.TopEnd).padding(TileBadgeInset)) { badge() }
        } else if (fresh) {
            NewBadge(compact, Modifier.align(Alignment.TopEnd).padding(TileBadgeInset))
        }
    }
}

/**
 * Accent "new" capsule placed in a tile's top-end corner; compact tiles get a 2dp lower minimum
 * height.
 */
@Composable
internal fun NewBadge(compact: Boolean, modifier: Modifier = Modifier) {
    val strings = LocalStrings.current
    Text(
            strings.homeNewBadge,
            modifier
                    // Accent capsule, a little lower on compact tiles.
                    .heightIn(min = if (compact) TileBadgeHeight - 2.dp else TileBadgeHeight)
                    .background(Tone.accent, CircleShape)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            color = Tone.onAccent,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
    )
}
