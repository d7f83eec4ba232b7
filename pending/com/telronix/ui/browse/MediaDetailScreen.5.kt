/*
 * Builds the media detail screen by deriving display state from the item, its optional info and
 * the page bundle, then handing everything to DetailScaffold. Metadata starts from a cached value
 * for the tmdbId and, off TV and unless poster lookups are reduced, is replaced by a fresh load.
 * Redundant facts, the identify call to action and reference checks decide which blocks Holds lets
 * through. The chosen play mode survives recreation, and on TV each new item id triggers one
 * onResume call.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaFacts
import com.telronix.data.MediaItem
import com.telronix.data.MediaText
import com.telronix.data.SplitPieces
import com.telronix.data.VideoCopies
import com.telronix.i18n.Messages
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone

/** Whether the facts block shows the year itself and whether the meta lines are shown. */
private data class Holds(val yearInFacts: Boolean, val metaLines: Boolean)

@Composable
fun MediaDetailScreen(
    item: MediaItem,
    info: MediaInfo?,
    onPlay: (startMs: Long?) -> Unit,
    onResume: (MediaInfo, Long) -> Unit,
    onRemind: (MediaInfo?) -> Unit,
    reminded: Boolean,
    onDownload: () -> Unit,
    downloadState: DownloadState?,
    downloadsAvailable: Boolean,
    onBack: () -> Unit,
    onOpenRelated: (MediaItem) -> Unit,
    page: DetailPage,
) {
    /**
     * Evaluated once per composition lifetime, so the device check is not repeated on
     * recomposition.
     */
    val isTv = remember { isTvDevice() }
    val s = localStrings.current
    /**
     * Recomputed only when the item or page.resume changes; a null result means there is no
     * position to resume from.
     */
    val resumeHit = remember(item, page.resume) { resumeOf(item, page.resume) }

    val tmdbId = info?.tmdbId
    /**
     * Seeds the metadata state so cached data shows before any load finishes; it is null when
     * tmdbId is null.
     */
    val seeded = remember(tmdbId) { tmdbRepository().cached(tmdbId) }
    val reducePoster = reducePosterLookups

    /**
     * The producer restarts whenever seeded or tmdbId changes and starts from the cached value.
     */
    val tmdb by produceState(seeded, tmdbId) {
        seeded?.let { value = it }
        // On TV, or without a tmdbId, no load runs and the state keeps the seeded value.
        if (tmdbId != null && !isTv) {
            if (!reducePoster) {
                // A year parsed from the item name wins; the info-derived year is only the
                // fallback.
                val yearHint = item.parsedName.year ?: info.yearFrom(item.name)
                value = itemMetaInfo().loadMeta(item, yearHint)
            }
        }
    }

    /**
     * The call to action appears only when nothing identifies the item, extras have settled, and
     * neither the name nor the parsed year yields a year hint.
     */
    val showIdentifyCta = info == null &&
        tmdbId == null &&
        page.extrasState.settled &&
        YearHint.from(YearHint.from(null, item.name), item.parsedName.year) == null

    val showPicker = page.identifyOpen
    val corrected = page.identifyResult
    val searching = page.identifyLoading

    /**
     * With null info this is an empty set, so neither "year" nor "meta" is suppressed.
     */
    val red = remember(item, info) { info?.let { redundantFacts(item, it) }.orEmpty() }
    val keepReference = FetchBehavior.keepReference(tmdb, red)
    val lifted = FetchBehavior.liftReferences(item.plannedSplit)
    /**
     * For example, red = {"year"} with no call to action and both reference checks false gives
     * yearInFacts false and metaLines true.
     */
    val holds = Holds(
        yearInFacts = "year" !in red,
        metaLines = !showIdentifyCta && "meta" !in red && !keepReference && !lifted,
    )
    /**
     * The lambda is rebuilt only when corrected or info changes, so recompositions keep the same
     * instance.
     */
    val onReapply = remember(corrected, info) {
        { key: ProviderKey -> page.onIdentify(corrected, key) }
    }
    val downloads = remember(item, info) { MediaInfo.downloadsFor(item, info) }

    val postedLabel = s.postedOn(s.formatter.absoluteDate(item.date))

    /**
     * Keyed on item id and resume seconds, so a new item or resume position resets the mode:
     * Resume if a position exists, else Beginning.
     */
    var mode by rememberSaveable(item.id, resumeHit?.seconds) {
        mutableStateOf(if (resumeHit != null) PlayMode.Resume else PlayMode.Beginning)
    }

    /**
     * Runs once per item id. If info is still null at that moment, no call is made, and it does
     * not fire again when info arrives later.
     */
    LaunchedEffect(item.id) {
        if (isTv) info?.let { onResume(it, 0L) }
    }

    DetailScaffold(
        isTv = isTv,
        item = item,
        tmdb = tmdb,
        onBack = onBack,
        tmdbId = tmdbId,
        seeded = seeded,
        reducePoster = reducePoster,
        postedLabel = postedLabel,
        warnSource = page.warnSource,
        info = info,
        extrasState = page.extrasState,
        showIdentifyCta = showIdentifyCta,
        onIdentifyOpen = page.onIdentifyOpen,
        showPicker = showPicker,
        onDismissPicker = page.onDismissPicker,
        corrected = corrected,
        searching = searching,
        onIdentify = page.onIdentify,
        onReapply = onReapply,
        resumeHit = resumeHit,
        resumePlayMode = page.resume,
        mode = mode,
        onModeChange = { mode = it },
        onPlay = onPlay,
        onResume = onResume,
        holds = holds,
        watched = page.watched,
        finished = page.finished,
        showCasting = page.showCasting,
        reminded = reminded,
        onRemind = onRemind,
        downloadsAvailable = downloadsAvailable,
        downloadState = downloadState,
        downloads = downloads,
        onDownload = onDownload,
        onDownloadPiece = page.onDownloadPiece,
        onOpenRelated = onOpenRelated,
        chatTitle = page.chatTitle,
        siblings = page.siblings,
        meta = page.meta,
        selectedSeason = page.selectedSeason,
        seasonReviewLine = page.seasonReviewLine,
        settings = page.settings,
        onSelectSeason = page.onSelectSeason,
        onSelectEpisode = page.onSelectEpisode,
        sizeLabel = page.sizeLabel,
        metaState = page.metaState,
    )
}
