/*
 * Builds the home page. It collects the chat list, the favourites, the added chats and the shown
 * watch records, and turns them into rows. It lays them out as a scrolling column: a featured
 * hero, a head of hint cards, one shelf per row and an end spacer. Tiles call back to the caller
 * to open or play a video. A show tile opens at its next unfinished episode, and a secondary click
 * raises that show's menu, which is held in local state until it is dismissed. The hero cycles
 * over picks drawn from the Recent and Chat rows, keeping only the keys that completeFeatured
 * returns.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.telronix.data.AddedChats
import com.telronix.data.FeaturedPick
import com.telronix.data.HomeRow
import com.telronix.data.MediaItem
import com.telronix.data.Series
import com.telronix.data.SettingsStore
import com.telronix.data.ShelfEntry
import com.telronix.data.VideoCorrections
import com.telronix.data.WatchedStore
import com.telronix.data.recordItem
import com.telronix.online.OnlineMetadata
import com.telronix.ui.components.warmUpOnIntent
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.online.MetaPicture
import com.telronix.ui.online.TitleArt
import com.telronix.ui.online.completeFeatured
import com.telronix.ui.online.rememberMeta
import com.telronix.ui.player.awaitSecondaryClick
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch

/**
 * Home: the featured hero over the rows that [rememberHomeRows] builds from [model] and the chat
 * list; a tile opens [onOpen], the hero's Play and a Continue tile play through [onPlay]. With
 * nothing to show yet it shows the first-video card.
 */
@Composable
fun HomeScreen(
    model: HomeViewModel,
    chats: ChatListViewModel,
    settings: SettingsStore,
    watched: WatchedStore,
    onOpen: (MediaItem) -> Unit,
    onPlay: (MediaItem) -> Unit,
    onOpenChat: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalStrings.current
    val everything by chats.everything.collectAsState()
    val favourites by remember(settings) { settings.favorites }.collectAsState(emptySet())
    val added by AddedChats.ids.collectAsState()
    // With the kids lock on, the records of the chats it doesn't allow stay out of the rows.
    val (resume, later, seen) = rememberShownRecords(watched)
    val rows = rememberHomeRows(model, everything, favourites, resume, later, seen)
    // Seen records as chatId:messageId strings, the form each tile's video id is tested against;
    // the set is rebuilt only when the seen list changes.
    val seenIds = remember(seen) { seen.map { "${it.chatId}:${it.messageId}" }.toSet() }
    var menu by remember { mutableStateOf<Series?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Chat id to title, used for the chat name under each tile; rebuilt when the chat list
    // changes.
    val titles = remember(everything) { everything.associate { it.id to it.title } }
    val picks = rememberFeaturedPicks(rows)
    // Keyed on the combined condition, so the effect runs once on entry and again when the
    // condition flips. First paint is marked ready as soon as a row exists or the model says the
    // rows have settled, even when they settled empty.
    LaunchedEffect(rows.isNotEmpty() || model.rowsSettled) { if (rows.isNotEmpty() || model.rowsSettled) HomeFirstPaint.markReady() }
    // Remembered on seenIds and resume, so show progress is worked out again when a record
    // changes; the finished test is only membership in the seen set.
    val watch = remember(seenIds, resume) { SeriesWatch(point = watched::pointOf, finished = { it.id in seenIds }) }
    // A show opens at the episode to watch next; its menu (for that episode's season) comes on a secondary click.
    val nextOf = { series: Series -> series.episodes.firstOrNull { !watch.finishedEpisode(it) } ?: series.episodes.first() }
    // Hands the next episode and the show's progress to watch.pick and opens whatever it returns.
    val openShow = { series: Series -> onOpen(watch.pick(nextOf(series), watch.progress(series))) }
    // The menu callback only stores the show; the ShowMenu below is composed while that state is
    // non-null.
    val shows = ShowCalls(watch, openShow) { menu = it }
    Box(modifier) {
        LazyColumn(Modifier.fillMaxSize().background(Tone.background), verticalArrangement = Arrangement.spacedBy(24.dp)) {
            // Always the first item, so the list stays at its top when the hero arrives.
            item(key = "featured") { if (picks.isNotEmpty()) FeaturedHero(picks, onPlay) }
            item(key = "head") {
                // The head gets top padding only when there is no hero, because then it starts the
                // page with its own title.
                Column(Modifier.padding(start = 32.dp, end = 32.dp, top = if (picks.isEmpty()) 20.dp else 0.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    if (picks.isEmpty()) Text(s.navHome, color = Tone.text, style = MaterialTheme.typography.headlineMedium)
                    // Because added is null until the added chats are known, neither card flashes
                    // before then. The favourites hint also needs at least one row on show.
                    if (added?.isEmpty() == true) HomeNoneChosenCard(0.dp, 0.dp)
                    else if (favourites.isEmpty() && rows.isNotEmpty()) FavouritesHintCard(s.homeFavouritesHint, 0.dp, 0.dp)
                    // Waits for rowsSettled so the card doesn't appear during the first load.
                    // Continue, WatchLater and NewEpisodes rows always count as having videos, so
                    // only empty Chat and Recent rows can bring it up.
                    if (model.rowsSettled && rows.none { it.hasVideos }) {
                        FirstVideoCard(s.homeFirstTitle, s.homeFirstBody, s.homeFirstMore, s.pickerChooseChats, onButton = { AddChatsRequest.ask() })
                    }
                }
            }
            // Keyed by HomeRow.key, so a chat's shelf keeps its place and scroll state as rows are
            // added or reordered.
            items(rows, key = { it.key }) { row -> HomeRowShelf(row, titles, seenIds, shows, onOpen, onPlay) }
            item(key = "end") { Spacer(Modifier.height(24.dp)) }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }
    // A secondary click on a show tile sets menu; dismissing sets it back to null, and the menu
    // leaves composition.
    menu?.let { series ->
        val actions = rememberShowActions(
            series, watch, settings, watched, titles[series.chatId].orEmpty(),
            onMessage = { scope.launch { snackbar.showSnackbar(it) } },
            onOpenChat = { onOpenChat(series.chatId) },
        )
        // The menu opens on the season of the episode that nextOf would open.
        val season = series.seasons.first { it.number == nextOf(series).season }
        ShowMenu(series, watch, actions, onDismiss = { menu = null }, season = season, onOpen = { openShow(series) })
    }
}

/** What a show's tile does: [open] it at its next episode, or [menu] for it. */
private class ShowCalls(val watch: SeriesWatch, val open: (Series) -> Unit, val menu: (Series) -> Unit)

/** One row: its title, then its tiles side by side (or a loading line until the row is read). */
@Composable
private fun HomeRowShelf(row: HomeRow, titles: Map<Long, String>, seen: Set<String>, shows: ShowCalls, onOpen: (MediaItem) -> Unit, onPlay: (MediaItem) -> Unit) {
    val s = LocalStrings.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(homeRowTitle(row, s), Modifier.padding(horizontal = 32.dp), color = Tone.text, style = MaterialTheme.typography.titleLarge)
        // A row not read yet shows only its title and a loading line; the early return leaves the
        // Column before any list state or LazyRow is created.
        if (!row.isLoaded) {
            Text(s.commonLoading, Modifier.padding(horizontal = 32.dp), color = Tone.muted)
            return@Column
        }
        val tile = Modifier.width(TILE_WIDTH)
        val shelf = rememberLazyListState()
        // A video that arrives first is shown, not kept out of view to the left.
        val first = row.firstKey
        // Runs whenever the row's first video key changes. It scrolls back to the start only while
        // the shelf shows its first or second tile, so someone scrolled further along keeps their
        // place. Rows whose first key is null run it once.
        LaunchedEffect(first) { if (shelf.firstVisibleItemIndex <= 1) shelf.scrollToItem(0) }
        LazyRow(state = shelf, contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 32.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Continue tiles play at once through onPlay; Watch later and new-episode tiles open
            // through onOpen. Chat and Recent rows share shelf, which also handles shows.
            when (row) {
                is HomeRow.Continue -> items(row.records, key = { "${it.chatId}:${it.messageId}" }) { r ->
                    val item = rememberRecordItem(r.chatId, r.messageId, recordItem(r.chatId, r.messageId, r.title))
                    Column(tile.warmUpOnIntent(item).clickable { onPlay(item) }) {
                        ContinueCardArt(r, item, Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)))
                        Text(rememberVideoName(item), Modifier.padding(top = 6.dp), color = Tone.text, maxLines = 2)
                    }
                }
                is HomeRow.WatchLater -> items(row.records, key = { "${it.chatId}:${it.messageId}" }) { r ->
                    val item = rememberRecordItem(r.chatId, r.messageId, recordItem(r.chatId, r.messageId, r.title))
                    // The tile is marked watched when its id is in the seen set.
                    VideoTile(item, titles[r.chatId], tile.clickable { onOpen(item) }, watched = item.id in seen)
                }
                is HomeRow.NewEpisodes -> items(row.episodes, key = { it.item.id }) { e ->
                    Box(tile.clickable { onOpen(e.item) }) {
                        VideoTile(e.item, titles[e.item.chatId])
                        // New-episode tiles never get a watched flag, and each carries the New
                        // badge in its top-right corner.
                        NewBadge(compact = false, Modifier.align(Alignment.TopEnd).padding(8.dp))
                    }
                }
                is HomeRow.Chat -> shelf(row.entries, titles, seen, shows, tile, onOpen)
                is HomeRow.Recent -> shelf(row.entries, titles, seen, shows, tile, onOpen)
            }
        }
    }
}

/**
 * Adds one tile per shelf entry, keyed by the entry's item id. A file tile opens its video. A show
 * tile opens at its next episode on a primary click and raises the show menu on a secondary click.
 * Its pointerInput is keyed on the series, so the handler restarts for a different show.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.shelf(entries: List<ShelfEntry>, titles: Map<Long, String>, seen: Set<String>, shows: ShowCalls, tile: Modifier, onOpen: (MediaItem) -> Unit) =
    items(entries, key = { it.item.id }) { entry ->
        when (entry) {
            is ShelfEntry.File -> VideoTile(entry.item, titles[entry.item.chatId], tile.clickable { onOpen(entry.item) }, watched = entry.item.id in seen)
            is ShelfEntry.Show -> Column(
                tile.clickable { shows.open(entry.series) }
                    .pointerInput(entry.series) { awaitPointerEventScope { awaitSecondaryClick { shows.menu(entry.series) } } },
            ) {
                // Progress is remembered per series and per watch object, so it is recomputed only
                // when the show or the screen's watch changes.
                SeriesArt(entry.series, remember(entry.series, shows.watch) { shows.watch.progress(entry.series) })
                Text(entry.series.title, Modifier.padding(top = 6.dp), color = Tone.text, maxLines = 2)
            }
        }
    }

/** The picks of [rows] that have what the hero shows, checked online ([completeFeatured]). */
@Composable
private fun rememberFeaturedPicks(rows: List<HomeRow>): List<FeaturedPick> {
    // Recent rows give all their entries, each Chat row gives only its first two, and other rows
    // give none. Files are keyed by item id and shows by series key. Duplicates drop out in row
    // order, and at most FEATURED_CANDIDATES stay. Example: a Recent row of 5 and two Chat rows of
    // 3 give 5 + 2 + 2 = 9 distinct candidates, cut to 8.
    val candidates = remember(rows) {
        rows.flatMap { row ->
            when (row) {
                is HomeRow.Recent -> row.entries
                is HomeRow.Chat -> row.entries.take(2)
                else -> emptyList()
            }
        }.map { entry ->
            when (entry) {
                is ShelfEntry.File -> FeaturedPick(entry.item.id, entry.item)
                is ShelfEntry.Show -> FeaturedPick(entry.series.key, entry.item, entry.series)
            }
        }.distinctBy { it.key }.take(FEATURED_CANDIDATES)
    }
    // Decided again when metadata is turned on or off, or a video's match is picked or marked wrong.
    val enabled = OnlineMetadata.current?.settings?.collectAsState()?.value?.enabled
    val corrections by VideoCorrections.state.collectAsState()
    // Starts as an empty set, so no hero shows until the first result arrives. completeFeatured
    // runs again whenever the candidates, the metadata switch or the corrections change, and a new
    // run replaces the one in flight.
    val keys by produceState(emptySet<String>(), candidates, enabled, corrections) { value = completeFeatured(candidates, this) }
    // Filtering the candidates keeps their row order; the keys only decide which of them stay.
    return remember(candidates, keys) { candidates.filter { it.key in keys } }
}

/** The featured hero: one pick at a time over its backdrop, its title art, facts and a play button, with the page dots. */
@Composable
private fun FeaturedHero(picks: List<FeaturedPick>, onPlay: (MediaItem) -> Unit) {
    val s = LocalStrings.current
    // Not keyed on picks, so the chosen index survives a change of the pick list.
    var current by remember { mutableIntStateOf(0) }
    // coerceIn keeps a stale index in range when the list shrinks: index 5 with 3 picks shows the
    // third. This needs at least one pick, which the caller ensures by composing the hero only
    // when picks is non-empty.
    val pick = picks[current.coerceIn(0, picks.lastIndex)]
    // A pick that is a show asks for show metadata only.
    val meta = rememberMeta(pick.item, showOnly = pick.isShow)
    Box(Modifier.fillMaxWidth().height(HERO_HEIGHT).clip(RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp))) {
        MetaPicture(meta?.backdropUrl, Modifier.fillMaxSize(), maxWidth = 1280)
        // Fades from the page background on the left to transparent on the right, so the text
        // column on the left stays readable over the backdrop.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Tone.background, Tone.background.copy(alpha = 0.6f), Color.Transparent))))
        Column(Modifier.align(Alignment.BottomStart).padding(32.dp).widthIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Without title art, the fallback text uses the metadata title or, when there is no
            // metadata, the video's own title.
            TitleArt(meta, 360.dp, 96.dp) {
                Text(meta?.title ?: pick.item.title, color = Tone.text, style = MaterialTheme.typography.headlineLarge, maxLines = 2)
            }
            FeaturedInfo(pick, meta)
            HeroPill(s.commonPlay, { onPlay(pick.item) }, Modifier.warmUpOnIntent(pick.item))
            // Picking a dot sets current, which re-reads the pick and its metadata on the next
            // composition.
            CarouselDots(picks.size, current, onPick = { current = it })
        }
    }
}

/**
 * Chat rows are keyed by chat id; every other kind is keyed by its class name, so each such kind
 * yields one key.
 */
private val HomeRow.key: String
    get() = when (this) {
        is HomeRow.Chat -> "chat:$chatId"
        else -> this::class.simpleName.orEmpty()
    }

/**
 * Only Chat and Recent rows have a first key; for the rest it is null, so the scroll-to-start
 * effect runs just once for them.
 */
private val HomeRow.firstKey: Any?
    get() = when (this) {
        is HomeRow.Chat -> entries.firstOrNull()?.item?.id
        is HomeRow.Recent -> entries.firstOrNull()?.item?.id
        else -> null
    }

/**
 * Only an empty Chat or Recent row counts as having no videos.
 */
private val HomeRow.hasVideos: Boolean
    get() = when (this) {
        is HomeRow.Chat -> entries.isNotEmpty()
        is HomeRow.Recent -> entries.isNotEmpty()
        else -> true
    }

private val TILE_WIDTH = 240.dp
private val HERO_HEIGHT = 380.dp
/**
 * Cap on the hero's candidates before completeFeatured filters them.
 */
private const val FEATURED_CANDIDATES = 8
