package com.telronix.ui.player

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import com.telronix.online.MetaInfo
import com.telronix.ui.browse.CopyChip
import com.telronix.ui.browse.SeriesWatch
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.online.rememberSeasonEpisodes
import com.telronix.ui.theme.OnArt

/**
 * The playing show's episodes beside the player: the autoplay switch, a chip per season, then the
 * season's episodes ([EpisodeItemContent]); it opens on the playing episode's season, scrolled to
 * it and focused.
 */
@Composable
internal fun EpisodesPanel(state: EpisodesState, watch: SeriesWatch, meta: MetaInfo?, actions: EpisodesActions, modifier: Modifier = Modifier) {
    val s = LocalStrings.current
    val series = state.series
    val playing = series.episodes.firstOrNull { ep -> ep.copies.any { it.id == state.playing.id } }
    val next = state.next?.let { n -> series.episodes.firstOrNull { ep -> ep.copies.any { it.id == n.id } } }
    val season = remember { mutableIntStateOf(playing?.season ?: series.seasons.first().number) }
    val list = rememberLazyListState()
    val currentFocus = remember { FocusRequester() }
    val currentFocused = remember { mutableStateOf(false) }
    val window = LocalWindowInfo.current
    LaunchedEffect(series.key) { scrollToPlayingEpisode(playing, series, true, window, season, list, LEAD, currentFocus, currentFocused) }
    val episodes = series.seasons.firstOrNull { it.number == season.intValue }?.episodes.orEmpty()
    val names = rememberSeasonEpisodes(meta, season.intValue).orEmpty()
    val row = EpisodeItemContent(
        episodes, playing, state, next, watch, remember(series, watch) { watch.progress(series) }, names,
        PaddingValues(horizontal = 16.dp), actions, currentFocus, currentFocused,
    )
    LazyColumn(modifier, state = list) {
        item(key = "autoplay") {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(s.playerAutoplay, Modifier.weight(1f), color = OnArt)
                Switch(state.autoplay, actions.onAutoplay)
            }
        }
        item(key = "seasons") {
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                series.seasons.forEach { CopyChip(s.seriesSeason(it.number), it.number == season.intValue, { season.intValue = it.number }) }
            }
        }
        items(episodes.size, key = { "${episodes[it].season}:${episodes[it].episode}" }) { row(this, it) }
    }
}

/** The rows ahead of the episodes: the autoplay switch and the season chips. */
private const val LEAD = 2
