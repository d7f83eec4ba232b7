package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import com.telronix.data.Bookmark
import com.telronix.data.DetailAction
import com.telronix.data.MediaItem
import com.telronix.data.SeriesShelf
import com.telronix.data.WatchPoint
import com.telronix.online.MetaKind
import com.telronix.ui.components.BackdropSource
import com.telronix.ui.components.rememberCover
import com.telronix.ui.online.rememberMetaExtrasState
import com.telronix.ui.online.rememberMetaState
import com.telronix.ui.online.rememberTitleLogoReady
import com.telronix.ui.theme.Tone

private val HEADLINE_ACTIONS = setOf(
    DetailAction.MarkWatched,
    DetailAction.MarkUnwatched,
    DetailAction.AddWatchLater,
    DetailAction.RemoveWatchLater,
    DetailAction.Download,
    DetailAction.SaveToDownloads,
    DetailAction.InDownloads,
    DetailAction.CancelDownload,
)

private const val FOCUS_SETTLE_MS = 120L

/** Runs of separator characters: dashes, underscores and dots. */
private val JOINERS = Regex("[-_.]+")

/**
 * The show / movie detail screen: a full-screen backdrop box that holds
 * the page built from [item], its [rows] and its fetched metadata.
 */
@Composable
fun MediaDetailScreen(
    item: MediaItem,
    chatTitle: String,
    watched: WatchPoint?,
    finished: Boolean,
    rows: List<DetailRow>,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    firstAction: FocusRequester? = null,
    /** Opens another item's detail. */
    onOpenItem: ((MediaItem) -> Unit)? = null,
    /** This item's saved spots; empty by default. */
    bookmarks: List<Bookmark> = emptyList(),
    /** Opens a saved spot. */
    onOpenBookmark: ((Bookmark) -> Unit)? = null,
    /**
     * Opens the picked copy's own detail. Defaults to [onOpenItem].
     */
    onPickCopy: ((MediaItem) -> Unit)? = onOpenItem,
    /**
     * Whether a picked copy has a download started. The default marks
     * nothing.
     */
    copyStarted: (MediaItem) -> Boolean = remember { { false } },
    /** Optional extra action shown beside the standard actions. */
    topEndAction: (@Composable () -> Unit)? = null,
) {
    val metaState = rememberMetaState(item)
    val meta = metaState.value
    // The extras and the logo decision both wait on the meta having settled.
    val extrasState = rememberMetaExtrasState(meta, metaState.settled)
    val extras = extrasState.value
    val logoReady = rememberTitleLogoReady(meta, metaState.settled)
    // The first paint waits until the meta, the extras and the title-logo
    // decision have all settled.
    val firstPaint = rememberFirstPaint(
        item.id,
        metaState.settled && extrasState.settled && logoReady,
    )
    val cover = rememberCover(item)
    val art = rememberArtItem(item)
    // Rebuilt when the meta's wide URL arrives, so the backdrop can switch to it.
    val source = remember(item.id, art, cover, meta?.wideUrl) {
        BackdropSource(
            art.miniThumbnail, art.thumbnailFileId,
            cover,
            meta?.wideUrl,
        )
    }
    // One bundle of this page's inputs and fetched state, handed to the
    // helpers instead of the loose arguments.
    val page = DetailPage(
        item, chatTitle, watched, finished, rows, meta, extras, source,
        firstAction, onOpenItem, bookmarks, onOpenBookmark, onPickCopy,
        copyStarted, metaState, extrasState,
    )
    val holds = rememberHolds(page, firstPaint)
    BoxWithConstraints(
        modifier.fillMaxSize().background(Tone.background),
    ) {
        // Passes the BoxWithConstraints scope so the content can read the available size.
        screenContent(firstPaint, page, holds, onClose, topEndAction, this)
    }
}

/**
 * The reveal's hold conditions for [page], recomputed when the item or
 * [firstPaint] changes.
 */
@Composable
private fun rememberHolds(page: DetailPage, firstPaint: Boolean): Holds {
    val logoComing = logoMayCome(page.metaState)
    // Whether the item is an episode of a series; such a page holds like a show.
    val needsShow = remember(page.item.id) {
        SeriesShelf.episodeOf(page.item).episode != null
    }
    // Keyed only on the item and firstPaint, so the settled flags, the meta and logoComing are
    // read when the item opens and again when firstPaint flips. Later changes between those points
    // do not update the holds.
    val holds = remember(page.item.id, firstPaint) {
        val columnsComing = !page.metaState.settled
        val rowsComing = !page.extrasState.settled
        // A value not yet fetched counts as possibly coming. The trailer hold is set while the
        // extras are unsettled, and the backdrop hold while the meta is unsettled, even with no
        // trailer or wide URL known yet.
        Holds(
            logoComing,
            rowsComing,
            columnsComing,
            page.extras?.trailer != null || rowsComing,
            !columnsComing,
            needsShow || page.meta?.kind == MetaKind.Show,
            page.meta?.wideUrl != null || columnsComing,
            rowsComing,
        )
    }
    return holds
}
