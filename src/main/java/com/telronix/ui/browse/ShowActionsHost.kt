package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.telronix.data.Series
import com.telronix.data.SettingsStore
import com.telronix.data.ShowEdits
import com.telronix.data.WatchLaterRecord
import com.telronix.data.WatchedStore
import com.telronix.platform.Background
import com.telronix.ui.i18n.LocalStrings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the series screen's [ShowActions]: the Watch Later toggle for the whole show and
 * bulk watched-marking for the series/season view. Calling Composable so the strings and the
 * reactive Watch Later membership come from the live environment; the actions themselves are
 * plain functions launched in [scope].
 */
@Composable
fun rememberShowActions(
    series: Series,
    watch: SeriesWatch,
    settings: SettingsStore,
    watched: WatchedStore,
    chatTitle: String,
    onMessage: (String) -> Unit,
    // Open the whole show in [chatTitle]; null hides the "Open in chat".
    onOpenChat: (() -> Unit)? = null,
    scope: CoroutineScope = Background.scope,
): ShowActions {
    val strings = LocalStrings.current
    val chatId = series.cover.chatId
    // Keyed on watched so the flow is not fetched again on every recomposition. Until its first
    // emission the set is empty, so onList starts false.
    val saved by remember(watched) { watched.watchLater.showIds }.collectAsState(emptySet())
    val onList = WatchLaterRecord.showId(chatId, series.key) in saved
    // Actions read the latest series, watch state and callback without being rebuilt.
    val currentSeries by rememberUpdatedState(series)
    val currentWatch by rememberUpdatedState(watch)
    val say by rememberUpdatedState(onMessage)
    // series, watch and onMessage are deliberately not keys, since they are read through the
    // updated-state holders. onList is a key so the returned watchLater flag follows the store.
    return remember(series.key, chatId, onList, chatTitle, onOpenChat, settings, watched, strings) {
        ShowActions(
            watchLater = onList,
            onWatchLater = { on ->
                val current = currentSeries
                scope.launch {
                    val done = runCatching {
                        if (on) {
                            watched.watchLater.add(
                                WatchLaterRecord.ofShow(current, chatTitle, System.currentTimeMillis())
                            )
                        } else {
                            watched.watchLater.removeShow(chatId, current.key)
                        }
                    }
                    // runCatching also catches coroutine cancellation, so it is rethrown here;
                    // otherwise a cancelled scope would still post the failure message.
                    done.onFailure { if (it is CancellationException) throw it }
                    // The callback is always invoked on Main, whichever dispatcher scope runs on.
                    withContext(Dispatchers.Main) {
                        say(
                            when {
                                done.isFailure -> strings.errorsScreenFailedTitle
                                on -> strings.detailWatchLaterAdded(current.title)
                                else -> strings.detailWatchLaterRemoved(current.title)
                            }
                        )
                    }
                }
            },
            onMark = { choice ->
                val current = currentSeries
                val snapshot = currentWatch
                val progress = snapshot.progress(current)
                // Marking watched drops the show from Watch Later only when the choice covers
                // every episode not yet finished.
                val coversShow =
                    choice.watched && current.episodes.count { !snapshot.finishedEpisode(it) } <= choice.count
                scope.launch {
                    val done = runCatching {
                        // The picker uses the snapshot and progress taken at tap time, not state
                        // that changes while this runs.
                        ShowEdits.apply(settings, watched, choice, chatTitle, System.currentTimeMillis()) { f ->
                            snapshot.pick(f, progress)
                        }
                    }
                    // Cancellation is rethrown, as in setWatchLater, so only real failures reach
                    // the error message.
                    done.onFailure { if (it is CancellationException) throw it }
                    val count = done.getOrNull()
                    // A null count means the edit failed, so Watch Later is left untouched.
                    if (count != null && coversShow) {
                        // A failure here is swallowed: the edit itself succeeded, so the message
                        // still reports the marked count.
                        runCatching { watched.watchLater.removeShow(chatId, current.key) }
                    }
                    withContext(Dispatchers.Main) {
                        say(
                            when {
                                count == null -> strings.errorsScreenFailedTitle
                                choice.watched -> strings.seriesMarkedWatched(count)
                                else -> strings.seriesMarkedUnwatched(count)
                            }
                        )
                    }
                }
            },
            onOpenChat = onOpenChat,
            chatTitle = chatTitle,
        )
    }
}
