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
import com.telronix.ui.components.warmUpOnIntent
import com.telronix.ui.online.rememberMetaExtrasState
import com.telronix.ui.online.rememberMetaState
import com.telronix.ui.online.rememberTitleLogoReady
import com.telronix.ui.theme.Tone
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.isTouch
import com.telronix.ui.components.revealFromTop
import com.telronix.ui.components.riseIn
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.ui.draw.clipToBounds
import com.telronix.ui.theme.rememberReducedMotion
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import com.telronix.data.MediaFacts
import com.telronix.data.MediaText
import com.telronix.data.SplitPieces
import com.telronix.data.VideoCopies
import com.telronix.i18n.Messages
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.theme.Corner
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.collectAsState
import com.telronix.online.OnlineMetadata
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.online.TrailerHost
import com.telronix.ui.online.TrailerQr
import com.telronix.ui.online.rememberTrailerLauncher
import com.telronix.ui.online.trailerIcon
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import com.telronix.online.MetaInfo
import com.telronix.ui.components.FloatingChrome
import com.telronix.ui.components.FloatingRoundButton
import com.telronix.ui.components.IconTip
import com.telronix.ui.components.TipSide
import com.telronix.ui.components.usesFloatingChrome
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.ui.graphics.Brush
import com.telronix.ui.components.FloatingBackButton
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.key
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import com.telronix.ui.online.TitleArt
import com.telronix.ui.theme.trackedFor
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.shape.CircleShape
import com.telronix.ui.components.pressScale
import com.telronix.ui.online.MetaCastPlaceholder
import com.telronix.ui.online.MetaCastRow
import com.telronix.ui.online.MetaCredit
import com.telronix.ui.online.MoreLikeThisRow

private const val FOCUS_SETTLE_MS = 120L

/** The title logo's box on the detail page, and on a TV-sized one. */
private val TITLE_LOGO_HEIGHT = 120.dp
private val TITLE_LOGO_HEIGHT_TV = 150.dp
private val TITLE_LOGO_WIDTH = 380.dp
private val TITLE_LOGO_WIDTH_TV = 460.dp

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
        MediaDetailScreenContent(firstPaint, page, holds, onClose, topEndAction)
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

// Cinema-style detail page: backdrop, title, facts, synopsis, actions and bookmarks, with focus
// placed on the first action when it opens.
@Composable
private fun CinemaLayout(page: DetailPage, holds: Holds, height: Dp) {
    val tv = !isTouch()
    val scroll = rememberScrollState()
    val episodes = remember { BringIntoViewRequester() }
    val side = if (tv) 56.dp else 28.dp
    // Kept in pixels because scroll.value is in pixels; the backdrop reaches its darkest after
    // scrolling 60% of the screen height.
    val dimOver = with(LocalDensity.current) { (height * 0.6f).toPx() }
    Box(Modifier.fillMaxSize()) {
        PageBackdrop(
            page.source,
            Modifier
                .align(Alignment.TopEnd)
                .fillMaxWidth(1f)
                .fillMaxHeight(0.74f)
                .graphicsLayer { cinemaScrollLayer(scroll, dimOver) },
            true,
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = side),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = height * 0.68f)
                    .revealFromTop(),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Bottom),
            ) {
                Spacer(Modifier.height(if (tv) 24.dp else 12.dp))
                Column(
                    Modifier.fillMaxWidth(0.55f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Box(Modifier.riseIn(0, !tv)) { TitleBlock(page, holds) }
                    Box(Modifier.riseIn(1, !tv)) { FactsBlock(page, holds) }
                    SynopsisSlot(
                        text = synopsisOf(page),
                        waiting = !page.metaState.settled,
                        hold = holds.synopsis,
                        style = MaterialTheme.typography.bodyLarge,
                        lines = if (tv) 3 else 2,
                    )
                    ProtectedNote(page.item)
                }
                Column(
                    Modifier.riseIn(2, !tv),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Actions(page, holds, onEpisodes = episodesButton(page.item, page.meta, episodes), headlineOnly = tv)
                    Versions(
                        item = page.item,
                        onPick = page.onPickCopy,
                        chatTitle = page.chatTitle,
                        started = page.copyStarted,
                    )
                    TelegramQualityLine(page.item)
                }
                Spacer(Modifier.height(if (tv) 8.dp else 4.dp))
            }
            Box(Modifier.widthIn(max = 720.dp), contentAlignment = Alignment.TopStart) {
                DetailBookmarks(page.bookmarks, page.onOpenBookmark)
            }
            // The episodes button scrolls this section into view through the shared requester.
            BelowTheFold(page, holds, Modifier.bringIntoViewRequester(episodes))
            if (tv) MoreActions(page)
            Spacer(Modifier.height(24.dp))
        }
    }
    val back = LocalDetailReturn.current
    // Restored back-stack focus wins; otherwise focus the first action, then scroll back to the top.
    LaunchedEffect(page.item.id) {
        // The scroll reset is skipped too, so a restored position is not overwritten.
        if (back.tookFocus()) return@LaunchedEffect
        // requestFocus throws when the requester is not attached to a node; the failure is dropped
        // so the scroll reset still runs.
        runCatching { page.firstAction?.requestFocus() }
        // Requesting focus can scroll the column to bring the action into view, so wait briefly
        // and then put the page back at the top.
        delay(FOCUS_SETTLE_MS)
        scroll.scrollTo(0)
    }
}

// Cinema scroll parallax, read straight off the scroll value at draw time so the hero sinks and
// dims as you descend.
private fun GraphicsLayerScope.cinemaScrollLayer(scroll: ScrollState, dimOver: Float) {
    val scrollValue = scroll.value
    // Fraction of the dim distance scrolled, capped at 1. Example: dimOver 960px and scroll 480px
    // give 0.5, so alpha is 0.725 and the backdrop shifts down 192px; past 960px alpha stays at
    // 0.45.
    val fraction = (scrollValue / dimOver).coerceAtMost(1f)
    translationY = scrollValue * 0.4f
    alpha = 1f - 0.55f * fraction
}

/** Detail page as one scrollable column: the title over the backdrop, then facts,
 * actions, copies, synopsis and bookmarks, then the content below the fold. */
@Composable
private fun StackedLayout(page: DetailPage, holds: Holds, width: Dp, height: Dp) {
    val scroll = rememberScrollState()
    // Attached to the below-the-fold content and handed to the episodes button, so that button can
    // scroll that content into view.
    val episodes = remember { BringIntoViewRequester() }
    val reduced = rememberReducedMotion()
    val touch = isTouch()

    val backdropHeight = tallBackdropHeight(width, height, holds.onlineBackdrop)

    Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
        // The minimum height lets a tall title grow the box. The clip keeps the scaled backdrop
        // from drawing outside it.
        Box(Modifier.fillMaxWidth().heightIn(min = backdropHeight).clipToBounds()) {
            PageBackdrop(
                source = page.source,
                modifier = Modifier.matchParentSize().graphicsLayer {
                    // The qualified target is needed because inside `with` a bare `alpha` resolves
                    // to the computed value's own property. The lambda runs in the draw phase, so
                    // scrolling changes alpha and scale without recomposing.
                    with(stackedLayoutGraphics(reduced, scroll, size.height)) {
                        this@graphicsLayer.alpha = alpha
                        scaleX = scale
                        scaleY = scale
                    }
                },
            )
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(start = 16.dp, top = backdropHeight * .4f, end = 16.dp)
                    .riseIn(0, touch),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TitleBlock(page, holds)
            }
        }
        // Only side insets apply here, because the title block above already pads for the full
        // safe-drawing area.
        Column(
            Modifier
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A zero-height first child, so spacedBy adds a 16dp gap above the first block.
            Spacer(Modifier.height(0.dp))
            Column(Modifier.revealFromTop(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Facts, actions, copies and synopsis rise in one after another.
                Box(Modifier.riseIn(1, touch)) { FactsBlock(page, holds) }
                Box(Modifier.riseIn(2, touch)) { Actions(page, holds, true, episodesButton(page.item, page.meta, episodes), true) }
                Box(Modifier.riseIn(3, touch)) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Versions(page.item, page.onPickCopy, page.chatTitle, page.copyStarted)
                        TelegramQualityLine(page.item)
                    }
                }
                // The synopsis slot is shown when there is a synopsis or the slot is held.
                if (synopsisOf(page) != null || holds.synopsis) {
                    Box(Modifier.riseIn(4, touch)) {
                        // Shows loading until the metadata state has settled.
                        SynopsisSlot(synopsisOf(page), waiting = !page.metaState.settled, hold = holds.synopsis)
                    }
                }
                ProtectedNote(page.item)
                DetailBookmarks(page.bookmarks, page.onOpenBookmark)
            }
            BelowTheFold(page, holds, Modifier.bringIntoViewRequester(episodes))
            MoreActions(page)
            // With spacedBy this leaves 16 + 24 = 40dp below the last actions.
            Spacer(Modifier.height(24.dp))
        }
    }
}


@Composable
private fun TitleBlock(page: DetailPage, holds: Holds) {
    val item = page.item
    val meta = page.meta
    // Parsing reruns only when the item changes, not on every recomposition.
    val parsed = remember(item) { item.parsedName }
    // A blank metadata title counts as missing, so the parsed or raw name is used instead.
    val tmdbTitle = meta?.title?.takeIf { it.isNotBlank() }
    val heading = if (tmdbTitle != null) tmdbTitle
    else {
        // Falls back to the item's own title when parsing yields no title.
        val base = parsed.title.ifBlank { item.title }
        // Names without spaces use separators such as dots or underscores between words.
        if (' ' in base) base else base.replace(JOINERS, " ")
    }
    // Episode context (episode code · episode name), shown above the heading;
    // empty when neither is known, so the eyebrow doesn't render.
    val episodeName = meta?.episode?.name?.takeIf { it.isNotBlank() }
    val eyebrow = listOfNotNull(parsed.episodeCode, episodeName).joinToString("  ·  ")

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (eyebrow.isNotEmpty()) {
            // The episode context line, accent-tinted.
            Text(
                text = eyebrow,
                style = MaterialTheme.typography.titleMedium,
                color = Tone.accent,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Non-touch devices are treated as TV and get the taller logo slot.
        val tv = !isTouch()
        val logoHeight = if (tv) TITLE_LOGO_HEIGHT_TV else TITLE_LOGO_HEIGHT
        TitleSlot(logoHeight, holds.title) {
            page.titleArt(tv, logoHeight, heading, meta)
        }
    }
}

@Composable
private fun FactsBlock(
    page: DetailPage,
    holds: Holds,
) {
    val s = localStrings.current
    val item = page.item
    val parsedYear = remember(item) { page.item.parsedName.year }
    val matchYear = if (parsedYear == null) page.meta?.year else null
    // A year parsed from the name is always shown here. A matched year is shown here only when
    // yearInFacts holds; otherwise it goes to the meta lines, so it appears once. For example,
    // with no parsed year, a matched 2019 and yearInFacts false, the facts row has no year and the
    // meta lines get 2019.
    val factsYear = parsedYear ?: matchYear.takeIf { holds.yearInFacts }
    val chatTitle = page.chatTitle
    val finished = page.finished
    val facts = remember(item, factsYear, chatTitle, finished, s) {
        videoFacts(page, factsYear, s)
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FactLine(facts)
        // The timeout notice applies only while a matched year is still pending. That means no
        // parsed year and metaState not yet settled.
        DetailMetaLines(
            extras = page.extrasState,
            year = matchYear.takeIf { !holds.yearInFacts },
            hold = holds.metaLines,
            yearPending = !holds.yearInFacts &&
                parsedYear == null &&
                !page.metaState.settled,
            runtime = item.durationSec <= 0,
        )
        ResumeLine(
            watched = page.watched,
            finished = page.finished,
            durationSec = page.item.durationSec,
        )
        PiecesMissingLine(
            item = page.item,
        )
    }
}

/** The short facts row: year, duration, quality, size, chat and the watched mark, each only when known. */
private fun videoFacts(page: DetailPage, year: Int?, s: Messages): List<Fact> =
    buildList {
        val item = page.item
        val media = MediaFacts.of(item)
        year?.let { add(Fact(it.toString())) }
        // Zero or negative durations are left out. A quality label from VideoCopies wins over the
        // raw resolution.
        item.durationSec.takeIf { it > 0 }?.let { add(Fact(s.formatter.duration(it))) }
        (VideoCopies.qualityLabel(item) ?: media.resolution)?.let { label ->
            add(Fact(label, chip = true))
        }
        // Zero-byte sizes are left out.
        item.sizeBytes.takeIf { it > 0L }?.let { bytes ->
            add(Fact(SplitPieces.sizeFact(item, s.formatter.size(bytes))))
        }
        page.chatTitle.takeIf(String::isNotBlank)?.let { add(Fact(it)) }
        if (page.finished) add(Fact(s.detailWatchedLine, accent = true))
    }

/**
 * A blank overview counts as missing. The order is episode first, then the show's own overview,
 * then the item's text.
 */
private fun synopsisOf(page: DetailPage): String? =
    page.meta?.episode?.overview?.takeIf(String::isNotBlank)
        ?: page.meta?.overview?.takeIf(String::isNotBlank)
        ?: MediaText.overviewOf(page.item)

@Composable
private fun ProtectedNote(item: MediaItem) {
    // Shown only for items that cannot be saved.
    if (item.canBeSaved) return
    DetailNote(localStrings.current.detailProtected)
}

/** A note of what the page refuses, muted on its own surface. */
@Composable
internal fun DetailNote(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = Tone.muted,
        modifier = Modifier
            .clip(RoundedCornerShape(Corner.small))
            .background(Tone.surfaceHigh)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}


// Builds the action rows for a detail page and lays them out.
@Composable()
private fun Actions(page: DetailPage, holds: Holds, primaryFullWidth: Boolean = false, onEpisodes: (() -> Unit)? = null, headlineOnly: Boolean = false) {
    val s = LocalStrings.current
    val tv = !isTouch()
    val trailers = rememberTrailerLauncher().also { TrailerHost(it) }
    val online = OnlineMetadata.current
    // True only when the settings flow exists and reports enabled as false; a null OnlineMetadata
    // or null settings counts as not off.
    val metadataOff = online?.settings?.collectAsState()?.value?.enabled == false
    val trailer = page.extras?.trailer
    val primary = page.rows.firstOrNull()
    val others = buildList {
        // The first row is always the hero and is never filtered; with headlineOnly, only the rows
        // after it are limited to HEADLINE_ACTIONS.
        addAll(page.rows.drop(1).filter { !headlineOnly || it.action in HEADLINE_ACTIONS })
        if (onEpisodes != null) {
            val episodes = DetailRow(DetailAction.Play, s.detailEpisodes, TmIcons.episodes, onSelect = onEpisodes)
            // holds.episodesFirst puts the episodes row ahead of every other secondary row.
            if (holds.episodesFirst) add(0, episodes) else add(episodes)
        }
        // With holds.trailer set and no trailer known, the row still appears but disabled, so the
        // row layout stays the same once a trailer arrives.
        if (trailer != null || holds.trailer) {
            add(DetailRow(
                DetailAction.Play, s.metadataTrailer, trailerIcon, enabled = trailer != null,
                onSelect = remember(trailer, trailers) { { trailer?.let(trailers::open) } },
            ))
        }
        // Offered only when metadata is explicitly off and this page has no meta, so turning it on
        // could fill the page.
        if (!headlineOnly && online != null && page.meta == null && metadataOff) {
            add(DetailRow(
                DetailAction.Play, s.metadataTurnOn, TmIcons.info, detail = s.metadataTurnOnDetail,
                onSelect = remember(online) { { online.enabled = true } },
            ))
        }
    }
    // Draws nothing when the page has no rows.
    val hero: @Composable (Modifier) -> Unit = { modifier -> primaryAction(primary, page, modifier) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (tv) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                heroAndRoundActions(hero, others, s, page)
            }
        } else if (!primaryFullWidth) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                heroAndRoundActionsLate(hero, others, s, page)
            }
        } else {
            // The hero takes its own full-width line, and the rest become compact text buttons,
            // centred when headlineOnly.
            hero(Modifier.fillMaxWidth())
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp, if (headlineOnly) Alignment.CenterHorizontally else Alignment.Start),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                roundActions(others, s, page)
            }
        }
        trailers.unopened?.let { trailer ->
            TrailerQr(trailer, Modifier.padding(vertical = 8.dp))
        }
    }
}

// ------- More-actions row -------
// Hide rows whose action is already on the headline bar so nothing duplicates.
val HEADLINE_ACTIONS =
    setOf(
        DetailAction.MarkWatched,
        DetailAction.MarkUnwatched,
        DetailAction.AddWatchLater,
        DetailAction.RemoveWatchLater,
        DetailAction.Download,
        DetailAction.SaveToDownloads,
        DetailAction.InDownloads,
        DetailAction.CancelDownload,
        DetailAction.ExcludeFromMetadata,
        DetailAction.IncludeInMetadata,
    )

/**
 * "More actions" — a wrapping (`FlowRow`) row of this page's secondary entries: the rows after the
 * first whose action isn't already on the headline bar ([HEADLINE_ACTIONS]). Skipped entirely (emits
 * nothing) when there's nothing secondary. If the title has no match and metadata is turned off it
 * appends a turn-metadata-on row.
 */
@Composable
private fun MoreActions(page: DetailPage) {
    val s = localStrings.current
    val online = OnlineMetadata.current
    // With no metadata service this is false. Otherwise collectAsState keeps it current, so
    // switching metadata back on recomposes and removes the turn-on row.
    val metadataOff = online?.let { !it.settings.collectAsState().value.enabled } ?: false
    val rest =
        buildList {
            // Skip the first row and anything the headline bar already shows.
            addAll(
                page.rows.drop(1).filter { it.action !in HEADLINE_ACTIONS },
            )
            // The turn-on row needs a metadata service, no match for this title and metadata
            // switched off. Its onClick enables metadata, and DetailAction.Play is not in
            // HEADLINE_ACTIONS, so the row is never filtered out.
            if (online != null && page.meta == null && metadataOff) {
                add(
                    DetailRow(
                        DetailAction.Play,
                        s.metadataTurnOn,
                        TmIcons.info,
                        detail = s.metadataTurnOnDetail,
                        onSelect = { online.enabled = true },
                    ),
                )
            }
        }
    // Returning before the FlowRow also drops its 8.dp top padding, so an empty section leaves no
    // gap.
    if (rest.isEmpty()) return
    val tv = !isTouch()
    // Wider spacing and start alignment on TV.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement =
            Arrangement.spacedBy(if (tv) 12.dp else 4.dp,
                if (tv) Alignment.Start else Alignment.CenterHorizontally,
            ),
        verticalArrangement = Arrangement.spacedBy(if (tv) 12.dp else 8.dp),
    ) {
        moreRoundActions(rest, s)
    }
}

// ------- Row-slot helpers -------
/** The "slot" a row fills: a set action and its revert ([DetailAction.MarkWatched] /
 *  [DetailAction.MarkUnwatched], [DetailAction.AddWatchLater] / [DetailAction.RemoveWatchLater])
 *  share one, the download actions share one, [DetailAction.Play] rows are keyed by their label and
 *  everything else by its action. */
private fun slotOf(row: DetailRow): Any? =
    when (row.action) {
        // Both polarities map to one key, so a set action and its revert always share a slot.
        DetailAction.MarkWatched, DetailAction.MarkUnwatched -> DetailAction.MarkWatched
        DetailAction.AddWatchLater, DetailAction.RemoveWatchLater -> DetailAction.AddWatchLater
        DetailAction.Download, DetailAction.SaveToDownloads, DetailAction.InDownloads,
        DetailAction.CancelDownload,
        -> DetailAction.Download

        // Play rows are keyed by label, so play rows with different labels get separate slots and
        // ones with the same label share a slot.
        DetailAction.Play -> row.label
        else -> row.action
    }

/** For the actions that TOGGLE a state, which polarity they target (`true` = set, `false` = revert);
 *  `null` for one-shot actions. */
private fun togglesOn(action: DetailAction): Boolean? =
    when (action) {
        DetailAction.MarkWatched, DetailAction.AddWatchLater -> true
        // Any other action yields null.
        DetailAction.MarkUnwatched, DetailAction.RemoveWatchLater -> false
        else -> null
    }

@Composable
fun PageDiscButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    /** The page's primary action — gets the bigger disc. */
    prominent: Boolean = false,
) {
    if (usesFloatingChrome()) {
        // Size only: primary gets the big disc.
        FloatingRoundButton(
            icon = icon,
            label = label,
            onClick = onClick,
            modifier = modifier,
            size = if (prominent) FloatingChrome.pageButton else FloatingChrome.button,
            iconSize = if (prominent) FloatingChrome.pageButtonIcon else FloatingChrome.buttonIcon,
            active = active,
        )
        // Return here so the plain disc is never drawn as well.
        return
    }
    // Only non-touch devices get the focus ring.
    val tv = !isTouch()
    // The same source feeds clickable and the focus-visible state, so clicks and focus are tracked
    // together.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusVisibleAsState()
    // Focus outranks active, so a focused active button shows the focus colours.
    val fill = when {
        focused -> Tone.focusFill
        active -> Tone.hero
        else -> Color.Black.copy(alpha = 0.55f)
    }
    val tint = when {
        focused -> Tone.onFocusFill
        active -> Tone.onHero
        else -> Color.White
    }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        IconTip(label, side = TipSide.Below) {
            PageDiscButtonContent(source, fill, tv, onClick, label, active, icon, tint)
        }
    }
}

@Composable
fun episodesButton(
    item: MediaItem,
    meta: MetaInfo?,
    target: BringIntoViewRequester,
): (() -> Unit)? {
    // Cached per item id, so a different item reusing the same id keeps the old answer until the
    // id changes.
    val episode = remember(item.id) { SeriesShelf.episodeOf(item).episode != null }
    // Null tells the caller to omit the button. This happens unless the item is itself an episode
    // or the metadata marks it as a show, and null metadata counts as not a show.
    if (!episode && meta?.kind != MetaKind.Show) return null
    val scope = rememberCoroutineScope()
    // Keyed on scope and target so the callback keeps one identity across recompositions.
    // bringIntoView suspends, hence the launch.
    return remember(scope, target) { { scope.launch { target.bringIntoView() } } }
}

/* The body stage: the landscape cinema composition on a wide stage, a
   tall stacked one otherwise. [firstPaint] gates whether the body is
   composed at all; the chrome on top is always shown. */
@Composable
private fun BoxWithConstraintsScope.MediaDetailScreenContent(
    firstPaint: Boolean,
    page: DetailPage,
    holds: Holds,
    onClose: () -> Unit,
    topEndAction: (@Composable () -> Unit)?,
) {
    // Strictly wider than tall counts as wide, so a square stage gets the stacked layout.
    val wide = maxWidth > maxHeight
    if (firstPaint) {
        if (wide) CinemaLayout(page, holds, maxHeight)
        else StackedLayout(page, holds, maxWidth, maxHeight)
    }

    if (usesFloatingChrome()) {
        // Gradient scrim behind the status bar, then the floating back button.
        Box(
            Modifier.align(Alignment.TopCenter)
                .fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.statusBars)
                .background(Brush.verticalGradient(listOf(Tone.background, Tone.background.copy(alpha = 0.6f)))),
        )
        // Composed after the scrim, so the button draws above it within the Box.
        FloatingBackButton(
            TmIcons.arrowBack,
            LocalStrings.current.commonBack,
            onClose,
            Modifier.align(Alignment.TopStart),
            size = FloatingChrome.pageButton,
            iconSize = FloatingChrome.pageButtonIcon,
        )
        // A null action leaves the top-end corner empty; the bottom inset is skipped because only
        // the top edge and sides can overlap this corner.
        topEndAction?.let { action ->
            Box(
                Modifier.align(Alignment.TopEnd)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                    .padding(top = 10.dp, end = FloatingChrome.inset),
                contentAlignment = Alignment.TopStart,
            ) { action() }
        }
    } else {
        // The 24.dp margin applies only on a wide stage without touch input; touch or tall stages
        // use 12.dp. Safe-drawing insets come first, so this margin adds inside them.
        Row(
            Modifier.align(Alignment.TopEnd).windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(if (wide && !isTouch()) 24.dp else 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The action sits left of the close button, 8.dp apart.
            topEndAction?.invoke()
            CloseButton(onClose)
        }
    }
}

/**
 * The scroll-to-content fade ([GraphicsLayerScope]): the art dims as the page scrolls, and bottoms
 * out at a quarter of its alpha once the scroll has covered [dimOver].
 */
private fun GraphicsLayerScope.cinemaDimAlpha(scroll: ScrollState, dimOver: Float) {
  // The dim fraction is clamped to 0..1, so alpha never leaves 0.25..1. With dimOver = 400 and a
  // scroll of 200, alpha = 1 - 0.75 * 0.5 = 0.625. From 400 onward it stays at 0.25. dimOver must
  // be above zero.
  alpha = 1f - 0.75f * (scroll.value / dimOver).coerceIn(0f, 1f)
}

/** The stacked layout's backdrop under the scroll: it dims to a quarter and, unless [reduced], grows by a tenth once the scroll has covered its [height]. */
private class StackedGraphics(val alpha: Float, val scale: Float)

private fun stackedLayoutGraphics(reduced: Boolean, scroll: ScrollState, height: Float): StackedGraphics {
    val covered = if (height > 0f) (scroll.value / height).coerceIn(0f, 1f) else 0f
    return StackedGraphics(1f - 0.75f * covered, if (reduced) 1f else 1f + 0.1f * covered)
}

/** The rate at which the backdrop follows the scroll. */
private const val PARALLAX_FACTOR = 0.5f

/**
 * The translation parallax for the stacked layout: the backdrop lags the scroll, unless
 * [reduced] motion is asked for.
 */
private fun GraphicsLayerScope.stackedParallax(reduced: Boolean, scroll: ScrollState) {
  // A scroll of 300 px shifts the backdrop down 150 px, so it appears to rise at half the
  // content's speed. With reduced motion, translationY is left as it was.
  if (!reduced) translationY = scroll.value * PARALLAX_FACTOR
}

/** Marks this node as the screen's heading, announced as [title]. */
private fun SemanticsPropertyReceiver.headingSemantics(title: String) {
  heading()
  contentDescription = title
}

/**
 * The title art for [meta], with the heading as text inside it. The art is announced to screen
 * readers as the screen's heading.
 */
@Composable
private fun DetailPage.titleArt(
  tv: Boolean,
  logoHeight: Dp,
  heading: String,
  meta: MetaInfo?,
) {
  TitleArt(
    meta = meta,
    maxWidth = if (tv) TITLE_LOGO_WIDTH_TV else TITLE_LOGO_WIDTH,
    maxHeight = logoHeight,
    // The wordmark carries the title as glyph geometry; a screen reader needs the words, so the
    // art's own semantics are replaced by the heading.
    modifier = Modifier.clearAndSetSemantics { headingSemantics(heading) },
    settled = metaState.settled,
    skeletonHeight = logoHeight * 0.62f,
  ) {
    // The tracking depends on the heading's text, so the style is rebuilt for each heading.
    val titleStyle = MaterialTheme.typography.displaySmall.trackedFor(heading)
    Text(
      heading,
      color = Tone.text,
      style = titleStyle,
      maxLines = 3,
      overflow = TextOverflow.Ellipsis,
    )
  }
}

/** The hero play-class action, or nothing when there is no primary row. */
@Composable
private fun primaryAction(
  primary: DetailRow?,
  page: DetailPage,
  pillMod: Modifier,
) {
  // With no primary row, nothing is emitted and page.firstAction is attached to no node here.
  primary?.let {
    HeroPill(
      it.label,
      it.icon,
      it.onSelect,
      pillMod.warmUpOnIntent(page.item),
      focusRequester = page.firstAction,
    )
  }
}

/**
 * Lays out the hero slot followed by the round actions, each keyed by its slot so a button keeps
 * its state when the list changes.
 */
@Composable private fun FlowRowScope.heroAndRoundActions(
  hero: @Composable (Modifier) -> Unit,
  others: List<DetailRow>,
  messages: Messages,
  page: DetailPage,
) {
  // The hero always comes first in the flow, ahead of the round actions.
  hero(Modifier)
  others.forEach { d ->
    key(slotOf(d)) {
      RoundAction(
        d.label,
        d.icon,
        d.onSelect,
        destructive = d.destructive,
        detail = d.detail,
        short = roundLabel(d, messages),
        toggles = togglesOn(d.action),
        progress = d.progress,
        ghost = d.placeholder,
        waiting = d.placeholder && !page.extrasState.settled,
        enabled = d.enabled,
      )
    }
  }
}

/** The same hero and round actions as [heroAndRoundActions], for the second action row. */
@Composable private fun FlowRowScope.heroAndRoundActionsLate(
  hero: @Composable (Modifier) -> Unit,
  others: List<DetailRow>,
  messages: Messages,
  page: DetailPage,
) {
  hero(Modifier)
  others.forEach { d ->
    key(slotOf(d)) {
      RoundAction(
        d.label,
        d.icon,
        d.onSelect,
        destructive = d.destructive,
        detail = d.detail,
        short = roundLabel(d, messages),
        toggles = togglesOn(d.action),
        progress = d.progress,
        ghost = d.placeholder,
        waiting = d.placeholder && !page.extrasState.settled,
        enabled = d.enabled,
      )
    }
  }
}

/** The round actions without a hero. */
@Composable private fun FlowRowScope.roundActions(
  others: List<DetailRow>,
  messages: Messages,
  page: DetailPage,
) {
  others.forEach { d ->
    key(slotOf(d)) {
      RoundAction(
        d.label,
        d.icon,
        d.onSelect,
        destructive = d.destructive,
        detail = d.detail,
        short = roundLabel(d, messages),
        toggles = togglesOn(d.action),
        progress = d.progress,
        ghost = d.placeholder,
        waiting = d.placeholder && !page.extrasState.settled,
        enabled = d.enabled,
      )
    }
  }
}

/** The remaining round actions shown by [MoreActions]. */
@Composable private fun FlowRowScope.moreRoundActions(
  rest: List<DetailRow>,
  messages: Messages,
) {
  rest.forEach { d ->
    key(slotOf(d)) {
      // Placeholder and waiting are not passed here, so RoundAction's defaults apply.
      RoundAction(
        d.label,
        d.icon,
        d.onSelect,
        destructive = d.destructive,
        detail = d.detail,
        short = roundLabel(d, messages),
        toggles = togglesOn(d.action),
        progress = d.progress,
        enabled = d.enabled,
      )
    }
  }
}

// Content of the disc button: a pressable filled circle with a tinted icon inside it.
// On TV no press indication is drawn.
@Composable
private fun PageDiscButtonContent(
    interactions: MutableInteractionSource,
    fill: Color,
    tv: Boolean,
    onClick: () -> Unit,
    label: String,
    active: Boolean,
    icon: ImageVector,
    tint: Color,
) {
    // One interaction source drives both pressScale and clickable, so the scale follows the same
    // presses. The clip precedes background and clickable so the fill and ripple stay inside the
    // circle.
    Box(
        modifier = Modifier
            .pressScale(interactions)
            .size(48.dp)
            .clip(CircleShape)
            .background(fill)
            .clickable(
                interactionSource = interactions,
                indication = if (tv) null else LocalIndication.current,
                onClick = onClick,
            )
            .semantics {
                contentDescription = label
                // Inactive buttons leave selected unset rather than false.
                if (active) {
                    selected = true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // No description here, because the Box already carries the label for accessibility.
        Icon(icon, null, Modifier.size(24.dp), tint)
    }
}

/**
 * The part of the detail page below the hero: the cast row (or its placeholder), the seasons section,
 * a channel post's comments, More Like This and the About block.
 */

@Composable
private fun BelowTheFold(
    page: DetailPage,
    holds: Holds,
    episodesModifier: Modifier = Modifier,
) {
    val s = localStrings.current
    val item = page.item
    val meta = page.meta
    val extras = page.extras
    val onOpenItem = page.onOpenItem
    // Keyed on item, so the facts are worked out again only when the item changes, not on every
    // recomposition.
    val facts = remember(item) { MediaFacts.of(item) }
    // While the cast is held and the extras have not settled yet, a placeholder stands in for the cast row.
    if (meta != null && extras != null) MetaCastRow(extras.cast)
    else if (holds.cast && !page.extrasState.settled) MetaCastPlaceholder()
    // Always shown, whatever the meta and extras state, and is handed them even when they are
    // null.
    SeasonsSection(item, meta, extras, onOpenItem, episodesModifier)
    CommentVideos(item, onOpenItem)
    // Needs both meta and extras; unlike the cast row it has no placeholder, so it simply stays
    // absent until both arrive.
    if (meta != null && extras != null) MoreLikeThisRow(meta, extras, onOpenItem)
    // The About block: heading, people line, facts and the metadata credit, in a column of at most 720dp.
    Column(
        modifier = Modifier.widthIn(max = 720.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            s.detailAbout,
            style = MaterialTheme.typography.titleSmall,
            color = Tone.text,
        )
        MetaPeopleLine(extras)
        DetailFacts(
            item,
            facts,
            s,
            labelMinWidth = null,
            mediaSyncedSubs = false,
        )
        // The credit appears only once meta is present.
        meta?.let { MetaCredit(it) }
    }
}

/** The disc button that closes the detail page. */

@Composable
private fun CloseButton(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    PageDiscButton(TmIcons.close, localStrings.current.commonClose, onClose, modifier)
}
