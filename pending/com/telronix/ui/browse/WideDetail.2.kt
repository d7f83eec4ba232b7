/*
 * Builds the wide detail panel by merging the item, its parsed episode and any online metadata
 * into a heading, an eyebrow, an overview, facts and a backdrop. Hold flags reserve room for
 * content that may still arrive while metadata, extras and the title logo settle. The panel splits
 * the action rows into a headline group and a remaining group. It hands everything to
 * wideDetailPanelContent, and after the first paint a launched effect moves the focus to the first
 * action.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import com.telronix.data.Bookmark
import com.telronix.data.DetailAction
import com.telronix.data.MediaFacts
import com.telronix.data.MediaItem
import com.telronix.data.MediaText
import com.telronix.data.SeriesShelf
import com.telronix.data.VideoCorrections
import com.telronix.data.WatchPoint
import com.telronix.online.MetaKind
import com.telronix.online.OnlineMetadata
import com.telronix.ui.components.BackdropSource
import com.telronix.ui.components.rememberCover
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.online.TrailerHost
import com.telronix.ui.online.rememberMetaExtrasState
import com.telronix.ui.online.rememberMetaState
import com.telronix.ui.online.rememberTitleLogoReady
import com.telronix.ui.online.rememberTrailerLauncher
import com.telronix.ui.online.trailerIcon
import com.telronix.ui.theme.rememberReducedMotion
import kotlin.text.Regex

/**
 * Rows whose action is in this set go to the headline group; all other rows after the first go to
 * the remaining group.
 */
private val WIDE_HEADLINE = HEADLINE_ACTIONS + DetailAction.StartOver

// Separators that stand in for spaces in a filename-style title.
private val WIDE_JOINERS = Regex("[_.]+")

/**
 * The wide detail panel for [item]: heading, facts and action rows over a backdrop.
 */
@Composable
fun WideDetailPanel(
    item: MediaItem,
    chatTitle: String,
    watched: WatchPoint?,
    finished: Boolean,
    rows: List<DetailRow>,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    firstAction: FocusRequester? = null,
    onOpenItem: ((MediaItem) -> Unit)? = null,
    bookmarks: List<Bookmark> = emptyList(),
    onOpenBookmark: ((Bookmark) -> Unit)? = null,
    onPickCopy: ((MediaItem) -> Unit)? = onOpenItem,
    copyStarted: (MediaItem) -> Boolean = { false },
    margin: Dp? = null,
) {
    val s = LocalStrings.current
    val corrections by VideoCorrections.state.collectAsState()
    // Keyed on the corrections state as well, so a change to VideoCorrections parses the item
    // again.
    val parsed = remember(item, corrections) { SeriesShelf.episodeOf(item, corrections) }
    val metaState = rememberMetaState(item)
    // Stays null until a provider answers, so every derived value below needs a fallback.
    val meta = metaState.value
    // The metadata title when known, else the parsed or raw title with its joiners turned into spaces.
    val heading = meta?.title?.takeIf { it.isNotBlank() }
        ?: parsed.title.ifBlank { item.title }.let { f ->
            if (' ' in f) f else f.replace(WIDE_JOINERS, " ")
        }
    // A blank name counts as none. With code C and name N the eyebrow reads "C  ·  N", and with
    // neither it is an empty string.
    val episodeName = meta?.episode?.name?.takeIf { it.isNotBlank() }
    // The eyebrow: the code, and the episode's own name when a provider knows it.
    val eyebrow = listOfNotNull(parsed.episodeCode, episodeName).joinToString("  \u00b7  ")
    // The episode's own overview wins over the show's, and blank text on either level counts as
    // absent.
    val metaOverview = meta?.let { m ->
        m.episode?.overview?.takeIf { it.isNotBlank() }
            ?: m.overview.takeIf { it.isNotBlank() }
    }
    // Used only when metadata gives no overview; it is remembered per item.
    val overview = metaOverview ?: remember(item) { MediaText.overviewOf(item) }
    val extrasState = rememberMetaExtrasState(meta, metaState.settled)
    val extras = extrasState.value
    val logoReady = rememberTitleLogoReady(meta, metaState.settled)
    // Receives whether metadata, extras and logo have all settled.
    val firstPaint = rememberFirstPaint(item.id, metaState.settled && extrasState.settled && logoReady)
    val trailers = rememberTrailerLauncher()
    TrailerHost(trailers)
    val cover = rememberCover(item)
    val art = rememberArtItem(item)
    // Rebuilt whenever the item, its art, its cover or either metadata image URL changes.
    val backdrop = remember(item.id, art, cover, meta?.wideUrl, meta?.posterUrl) {
        BackdropSource(
            art.miniThumbnail,
            art.thumbnailFileId,
            cover,
            meta?.wideUrl,
            meta?.posterUrl,
        )
    }
    val facts = remember(item) { MediaFacts.of(item) }

    val online = OnlineMetadata.current
    // False when there is no provider or when its settings do not report enabled.
    val lookupsOn = online?.settings?.collectAsState()?.value?.enabled == true
    // A metadata provider exists, but its lookups are switched off.
    val metadataOff = online != null && !lookupsOn

    val scroll = rememberScrollState()
    val reduced = rememberReducedMotion()

    val episodesAt = remember { BringIntoViewRequester() }
    // A null result means no Episodes row is offered. episodesAt is also passed to the content.
    val onEpisodes = episodesButton(item, meta, episodesAt)
    // The first row is shown on its own as primary, and both groups below drop it.
    val primary = rows.firstOrNull()

    // The hold flags are captured per item and refreshed when the first paint settles.
    val titleHold = logoMayCome(metaState)
    // The remembered copies only refresh when item.id or firstPaint changes. Example: if extras
    // are pending at capture, holdCast stays true even after extras settle, until firstPaint
    // flips.
    val holdsTitle = remember(item.id, firstPaint) { titleHold }
    val metaComing = !metaState.settled
    val extrasComing = !extrasState.settled
    val holdMetaLines = remember(item.id, firstPaint) { extrasComing }
    val holdSynopsis = remember(item.id, firstPaint) { metaComing }
    // Holds the slot when a trailer is already known or extras are still pending.
    val holdTrailer = remember(item.id, firstPaint) { extras?.trailer != null || extrasComing }
    val holdCast = remember(item.id, firstPaint) { extrasComing }
    // The year goes into the facts only when metadata had already settled at capture time.
    val yearInFacts = remember(item.id, firstPaint) { !metaComing }
    // Episodes come first for a parsed episode or a metadata show.
    val episodesFirst = remember(item.id, firstPaint) {
        parsed.episode != null || meta?.kind == MetaKind.Show
    }

    val trailer = extras?.trailer
    val quick = buildList {
        addAll(rows.drop(1).filter { it.action in WIDE_HEADLINE })
        onEpisodes?.let {
            val episodes = DetailRow(
                action = DetailAction.Play,
                label = s.detailEpisodes,
                icon = TmIcons.episodes,
                onClick = it,
            )
            // Index 0 puts Episodes ahead of the headline rows taken from rows.
            if (episodesFirst) add(0, episodes) else add(episodes)
        }
        // The trailer row keeps its place while the extras may still bring one.
        if (!(trailer == null && !holdTrailer)) {
            // Added when a trailer is known or its slot is held. While trailer is null the row is
            // marked incomplete and its click does nothing.
            add(
                DetailRow(
                    action = DetailAction.Play,
                    label = s.metadataTrailer,
                    icon = trailerIcon,
                    onClick = { trailer?.let(trailers::open) },
                    incomplete = trailer == null,
                ),
            )
        }
    }

    val rest = buildList {
        // Holds every row after the first whose action is outside WIDE_HEADLINE.
        addAll(rows.drop(1).filter { it.action !in WIDE_HEADLINE })
        // Offers to switch metadata lookups back on.
        if (metadataOff) {
            // After setEnabled(true), lookupsOn becomes true once the settings report it, and
            // metadataOff then drops this row.
            add(
                DetailRow(
                    action = DetailAction.Play,
                    label = s.metadataTurnOn,
                    icon = TmIcons.info,
                    detail = s.metadataTurnOnDetail,
                    onClick = { online?.setEnabled(true) },
                ),
            )
        }
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        wideDetailPanelContent(
            margin = margin,
            firstPaint = firstPaint,
            scroll = scroll,
            s = s,
            onClose = onClose,
            eyebrow = eyebrow,
            holdsTitle = holdsTitle,
            metaState = metaState,
            heading = heading,
            meta = meta,
            parsed = parsed,
            item = item,
            facts = facts,
            chatTitle = chatTitle,
            extrasState = extrasState,
            holdMetaLines = holdMetaLines,
            yearInFacts = yearInFacts,
            metaComing = metaComing,
            watched = watched,
            finished = finished,
            trailers = trailers,
            primary = primary,
            firstAction = firstAction,
            quick = quick,
            extrasComing = extrasComing,
            overview = overview,
            holdSynopsis = holdSynopsis,
            extras = extras,
            metaOverview = metaOverview,
            holdCast = holdCast,
            onPickCopy = onPickCopy,
            copyStarted = copyStarted,
            bookmarks = bookmarks,
            onOpenBookmark = onOpenBookmark,
            reduced = reduced,
            backdrop = backdrop,
            onOpenItem = onOpenItem,
            episodesAt = episodesAt,
            rest = rest,
            lookupsOn = lookupsOn,
        )
    }

    // Once the panel has painted, moves the focus to the first action unless the back stack
    // already restored it; retries for a few frames until the requester takes it.
    val back = LocalDetailReturn.current
    // Restarts whenever the item or firstPaint changes.
    LaunchedEffect(item.id, firstPaint) {
        // Nothing happens before the first paint or when there is no requester.
        if (!firstPaint || firstAction == null) return@LaunchedEffect
        if (tookFocus(back)) return@LaunchedEffect
        // Waits one frame before each try. A requester that is not yet attached throws,
        // runCatching absorbs the throw, and after ten failed frames the effect stops silently.
        repeat(10) {
            withFrameNanos { }
            if (runCatching { firstAction.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
}
