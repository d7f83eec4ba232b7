package com.telronix.ui.player

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

import com.telronix.data.SeriesEpisode
import com.telronix.data.SeriesProgress
import com.telronix.online.EpisodeNames
import com.telronix.online.MetaEpisode
import com.telronix.ui.browse.EpisodeRow
import com.telronix.ui.browse.SeriesWatch

/** One episode row in [EpisodesPanel]'s episode list. Properties mirror the values the
 *  row content captures; [invoke] carries the per-item body. */
class EpisodeItemContent(
    private val items: List<SeriesEpisode>,
    private val playingEpisode: SeriesEpisode?,
    private val state: EpisodesState,
    private val nextEpisode: SeriesEpisode?,
    private val watch: SeriesWatch,
    private val progress: SeriesProgress,
    private val names: List<MetaEpisode>,
    private val pad: PaddingValues,
    private val actions: EpisodesActions,
    private val currentFocus: FocusRequester,
    private val currentFocused: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws.
        val ep = items[index]
        val isCurrent = playingEpisode?.sameAs(ep) == true
        // The row is the queued next episode when one of its copies is the state's next item.
        val isNext = state.next?.let { ep.copies.any { d -> d.id == it.id } } == true
        // What the row plays: the live copy for the playing or queued episode, the
        // known next episode's item, else the watch history's pick.
        val episodeItem = when {
            // Branch order matters: a row that is both current and next resolves to the playing
            // item, not the queued one.
            isCurrent -> state.playing
            // Non-null here: isNext is true only when state.next is non-null, because the let
            // yields null otherwise.
            isNext -> state.next!!
            nextEpisode != null && ep.sameAs(nextEpisode) -> nextEpisode.item
            else -> watch.pick(ep, progress)
        }
        val point = watch.pointOf(ep)
        val done = watch.finishedEpisode(ep)
        val title = EpisodeNames.listName(ep.season, ep.episode, names)
        val listed = EpisodeNames.listed(ep.season, ep.episode, names)
        // Click lambdas are remembered per actions and episodeItem, so they are rebuilt when the
        // row's resolved item changes and keep their identity otherwise.
        val rowModifier = Modifier
            .padding(pad)
            .secondaryClick(remember(actions, episodeItem) { { actions.onToggleWatched(episodeItem) } })
        // Only the current row tracks remote focus.
        val extra = if (isCurrent) {
            // The focus listener writes every change into currentFocused, so it reads true only
            // while this row holds focus.
            Modifier.focusRequester(currentFocus)
                .onFocusChanged(remember { { it: FocusState -> currentFocused.value = it.isFocused } })
        } else {
            Modifier
        }
        EpisodeRow(
            ep,
            point,
            done,
            isNext,
            remember(actions, episodeItem) { { actions.onPlay(episodeItem) } },
            rowModifier,
            remember(actions, episodeItem) { { actions.onToggleWatched(episodeItem) } },
            episodeItem,
            isCurrent,
            true,
            extra,
            title,
            listed,
        )
    }
}
