package com.telronix.ui.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.WindowInfo

import com.telronix.data.Series
import com.telronix.data.SeriesEpisode

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One-shot LazyListState scroll to the playing episode.
 *
 * [focusCurrent] gates the window-focus wait and the focus-request step; when it is set,
 * scrolling and focusing are retried until the current row reports focus.
 *
 * [seasonState] receives the playing episode's season number.
 */

internal suspend fun scrollToPlayingEpisode(
	playingEpisode: SeriesEpisode?,
	series: Series,
	focusCurrent: Boolean,
	window: WindowInfo,
	seasonState: MutableIntState,
	list: LazyListState,
	lead: Int,
	currentFocus: FocusRequester,
	currentFocusedState: MutableState<Boolean>
) {
	val episode = playingEpisode ?: return
	val playingSeason = episode.season
	val index = series.seasons
		.firstOrNull { it.number == playingSeason }
		?.episodes
		?.indexOfFirst { episode.sameAs(it) }
		?: -1
	// -1 covers both a missing season and a missing episode.
	if (index < 0) return

	// Wait up to two seconds for window focus before scrolling.
	if (focusCurrent) {
		// On timeout this yields null and scrolling still proceeds without window focus.
		withTimeoutOrNull(2_000L) {
			snapshotFlow { window.isWindowFocused }.first { it }
		}
	}

	// Expand the playing season.
	seasonState.intValue = playingSeason

	// Wait for the LazyColumn to actually lay out the expanded season, then scroll.
	repeat(30) {
		// Waits one frame per try, at most 30, for the expanded season to lay out.
		withFrameNanos { }
		val total = list.layoutInfo.totalItemsCount
		if (total != 0) {
			// Lead rows come first, e.g. lead 2 and index 3 scroll to item 5.
			list.scrollToItem(lead + index)
			// Only request focus when focusCurrent is set.
			if (!focusCurrent) return
			withFrameNanos { }
			// A failed focus request is ignored and later frames retry it.
			runCatching { currentFocus.requestFocus() }
			withFrameNanos { }
			// Stops once focused; otherwise the next try scrolls and requests focus again.
			if (currentFocusedState.value) return
		}
	}
}
