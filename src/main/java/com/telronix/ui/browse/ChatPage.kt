/*
 * Composes a chat's page with three tabs held in local state. Videos comes from
 * `MediaListViewModel`, whose search field and sort-and-filter popover appear only on that tab.
 * The round-video and audio pagers are remembered per chat id inside their tab branches. Tiles go
 * into `VideoGrid`, which asks for more as the end nears and closes with a `PageFoot`. Playback
 * goes through `onPlay` and opening through `onOpenItem`. On the Videos tab, when more than half
 * the videos parse as lessons, a course header with progress and the next lesson sits above the
 * grid.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatSummary
import com.telronix.data.LessonSteps
import com.telronix.data.MediaItem
import com.telronix.data.VideoCorrections
import com.telronix.data.WatchedStore
import com.telronix.online.MetaKind
import com.telronix.ui.components.LoadMoreAhead
import com.telronix.ui.components.MediaArt
import com.telronix.ui.components.PageFoot
import com.telronix.ui.components.PopoverAnchor
import com.telronix.ui.components.PosterArt
import com.telronix.ui.components.UiState
import com.telronix.ui.components.WatchedBadge
import com.telronix.ui.components.rememberCover
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.online.OnlineArt
import com.telronix.ui.online.PrefetchTitleLogos
import com.telronix.ui.online.TitleLogoImage
import com.telronix.ui.online.rememberCachedTitleLogo
import com.telronix.ui.online.rememberMatched
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch

/**
 * The open tab lives in composition state, so it starts at Videos each time the page is composed
 * afresh.
 */
private enum class ChatTab { Videos, Rounds, Audio }

/** A chat's page: its videos through [model] (sort, filter, name search, paging), its round videos and its audio, played in order through [onPlay]. */
@Composable
fun ChatPage(chat: ChatSummary, model: MediaListViewModel, watched: WatchedStore, onBack: () -> Unit, onOpenItem: (MediaItem) -> Unit, onPlay: (MediaItem) -> Unit, modifier: Modifier = Modifier) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    // The service's title, when read, replaces the summary's title in the header.
    val info = rememberChatInfo(chat.id)
    val title = info.info?.title ?: chat.title
    var tab by remember { mutableStateOf(ChatTab.Videos) }
    // Seeded from the model's query, so the field shows the search that is already applied.
    var query by remember { mutableStateOf(model.query) }
    var menuOpen by remember { mutableStateOf(false) }
    // One anchor for the sort button below and the popover at the end.
    val anchor = remember { PopoverAnchor() }
    val sort by model.sort.collectAsState()
    val filter by model.filter.collectAsState()
    BackHandler(onBack = onBack)
    Column(modifier.fillMaxSize().background(Tone.background).padding(horizontal = 32.dp, vertical = 20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(onClick = onBack) { Icon(TmIcons.arrowBack, s.commonBack) }
            Text(title, Modifier.weight(1f), color = Tone.text, style = MaterialTheme.typography.headlineMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (tab == ChatTab.Videos) {
                // Each keystroke updates the field and runs the model's search.
                OutlinedTextField(query, { query = it; model.search(it) }, Modifier.width(240.dp), singleLine = true, placeholder = { Text(s.commonSearch) })
                TextButton(onClick = { menuOpen = true }, modifier = anchor.modifier) { Text(s.chatSortAndFilter) }
            }
        }
        Row(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CopyChip(s.chatVideos, tab == ChatTab.Videos, { tab = ChatTab.Videos })
            CopyChip(s.chatRounds, tab == ChatTab.Rounds, { tab = ChatTab.Rounds })
            CopyChip(s.chatAudio, tab == ChatTab.Audio, { tab = ChatTab.Audio })
        }
        when (tab) {
            ChatTab.Videos -> VideosTab(model, watched, title, onOpenItem, onPlay)
            ChatTab.Rounds -> {
                // Remembered in this tab's branch, so leaving the tab and coming back builds a new
                // pager; it gets the page's coroutine scope.
                val rounds = remember(chat.id) { PagedVideos.roundVideos(scope, chat.id) }
                val state by rounds.state.collectAsState()
                // The grid comes once the first page is in: a lazy grid that starts empty can stay so.
                if (state.items.isEmpty()) PageFoot(state.loading, state.failure, rounds::loadMore) { Text(s.commonLoading, color = Tone.muted) }
                else VideoGrid(state.items, title, watched, onOpenItem, more = !state.done && !state.loading, onMore = rounds::loadMore) {
                    PageFoot(state.loading, state.failure, rounds::loadMore) { Text(s.commonLoading, color = Tone.muted) }
                }
            }
            ChatTab.Audio -> {
                // Like the rounds pager, rebuilt per chat id and each time the tab is entered
                // again.
                val audio = remember(chat.id) { ChatAudioList(chat.id, scope) }
                val state by audio.state.collectAsState()
                val list = rememberLazyListState()
                // A null result from `playAll` plays nothing.
                TextButton(onClick = { scope.launch { audio.playAll()?.let(onPlay) } }) { Text(s.chatPlayAll) }
                // The list comes once the first page is in: a lazy list that starts empty can stay so.
                if (state.items.isNotEmpty()) LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list) {
                    items(state.items, key = { it.id }) { item ->
                        Row(Modifier.fillMaxWidth().clickable { onPlay(audio.queueFrom(item)) }.padding(vertical = 8.dp)) {
                            Text(item.title, Modifier.weight(1f), color = Tone.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(s.formatter.duration(item.durationSec), color = Tone.muted)
                        }
                    }
                }
                // Sits under the list, so progress, failure and retry still show before the first
                // page arrives.
                PageFoot(state.loading, state.failure, audio::loadMore) { Text(s.commonLoading, color = Tone.muted) }
                // Asks for more as the list nears its end, only while not done and not loading.
                LoadMoreAhead(list, !state.done && !state.loading, onLoadMore = audio::loadMore)
            }
        }
    }
    // Placed outside the column so it can open over the page; the picked sort and filter go
    // straight to the model.
    VideoMenuPopover(menuOpen, anchor, VideoMenuState(sort, filter, model::setSort, model::setFilter)) { menuOpen = false }
}

@Composable
private fun VideosTab(model: MediaListViewModel, watched: WatchedStore, chatTitle: String, onOpenItem: (MediaItem) -> Unit, onPlay: (MediaItem) -> Unit) {
    val s = LocalStrings.current
    // Each `UiState` case gets its own view; an error offers `loadMore` as its retry.
    when (val state = model.state.collectAsState().value) {
        is UiState.Loading -> Column(Modifier.padding(24.dp)) {
            Text(state.label, color = Tone.text)
            state.tip?.let { Text(it, color = Tone.muted) }
        }
        is UiState.Error -> PageFoot(false, state.message, model::loadMore) {}
        is UiState.Empty -> Text(state.message, Modifier.padding(24.dp), color = Tone.muted)
        is UiState.Content -> Column {
            // A chat whose videos are mostly lessons is a course: its progress and what plays next.
            val seen by remember(watched) { watched.watched }.collectAsState(emptyList())
            // Items of the page currently loaded in the model.
            val items = state.value.items
            // Worked out again when the items or the watched records change; finished videos are
            // keyed as `chatId:messageId`.
            val course = remember(items, seen) {
                val finished = seen.map { "${it.chatId}:${it.messageId}" }.toSet()
                // A course needs a strict majority of lessons: with 10 videos, 6 lessons give 12 >
                // 10, but 5 give 10, which is not.
                items.takeIf { list -> list.count { LessonSteps.lessonOf(it) != null } * 2 > list.size }
                    ?.let { SeriesWatch(watched::pointOf, { it.id in finished }).course(it) }
            }
            course?.let { CourseHeader(it, chatTitle, onPlay, Modifier.padding(bottom = 16.dp)) }
            // Paging stops while a further page loads or when the model is done.
            VideoGrid(items, chatTitle, watched, onOpenItem, more = !state.value.done && !state.value.loadingMore, onMore = model::loadMore) {
                PageFoot(state.value.loadingMore, state.value.failure, model::loadMore) { Text(s.commonLoading, color = Tone.muted) }
            }
        }
    }
}

/** Video tiles in a grid, asking for more as it nears its end; [foot] closes it. */
@Composable
private fun VideoGrid(items: List<MediaItem>, chatTitle: String, watched: WatchedStore, onOpenItem: (MediaItem) -> Unit, more: Boolean, onMore: () -> Unit, foot: @Composable () -> Unit) {
    // Each grid keeps its own scroll state for `LoadMoreAhead`.
    val grid = rememberLazyGridState()
    val seen by remember(watched) { watched.watched }.collectAsState(emptyList())
    // Watched records in the same `chatId:messageId` form as `item.id`, so a tile's badge is a set
    // lookup.
    val seenIds = remember(seen) { seen.map { "${it.chatId}:${it.messageId}" }.toSet() }
    // Columns at least 200dp wide, as many as fit.
    LazyVerticalGrid(GridCells.Adaptive(200.dp), state = grid, horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        items(items, key = { it.id }) { item -> VideoTile(item, chatTitle, Modifier.clickable { onOpenItem(item) }, watched = item.id in seenIds) }
        // The foot spans the whole row after the last tile.
        item(key = "foot", span = { GridItemSpan(maxLineSpan) }) { foot() }
    }
    LoadMoreAhead(grid, more, onLoadMore = onMore)
    // Prefetches title logos for the items, given the first visible index.
    PrefetchTitleLogos(remember(items) { items.map { it to false } }, grid.firstVisibleItemIndex)
}

/** One video's tile: its picture (a matched film's poster, a show's still, else the thumbnail or a generated cover), title and facts. */
@Composable
internal fun VideoTile(item: MediaItem, chatTitle: String?, modifier: Modifier = Modifier, watched: Boolean = false) {
    val s = LocalStrings.current
    // A film matched online shows its poster; a show's episode its still (OnlineArt).
    val matched = rememberMatched(item)
    // Null when the video has no online match.
    val info = matched?.info
    // An episode is named as its page's eyebrow names it: season and episode, and its name where known.
    val episode = listOfNotNull(item.parsedName.episodeCode, matched?.episode?.name?.takeIf { it.isNotBlank() })
    // A title set by the user replaces the whole heading, episode part included.
    val renamed = VideoCorrections.state.collectAsState().value[item.id]?.title
    Column(modifier) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp))) {
            val cover = rememberCover(item, chatTitle)
            // A matched film shows its poster; anything else goes through `OnlineArt`, with the
            // thumbnail art as its content.
            if (info?.kind == MetaKind.Film) PosterArt(item.miniThumbnail, item.thumbnailFileId, cover, info.posterUrl, Modifier.fillMaxSize())
            else OnlineArt(item, Modifier.fillMaxSize()) { MediaArt(item.miniThumbnail, item.thumbnailFileId, Modifier.fillMaxSize(), cover = cover) }
            rememberCachedTitleLogo(info)?.let { TitleLogoImage(it, 140.dp, 44.dp, Modifier.align(Alignment.BottomStart).padding(8.dp)) }
            // The badge goes on the top-right corner of the picture.
            if (watched) WatchedBadge(Modifier.align(Alignment.TopEnd).padding(8.dp))
        }
        // With title T, code C and episode name N the heading reads "T  ·  C  ·  N"; the matched
        // title, where known, replaces the item's own title.
        Text(renamed ?: (listOf(info?.title ?: item.title) + episode).joinToString("  ·  "), Modifier.padding(top = 6.dp), color = Tone.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Year and first genre come only from a match, duration only when above zero; the size is
        // always shown.
        Text(
            listOfNotNull(
                info?.year?.toString(), info?.genres?.firstOrNull(),
                item.durationSec.takeIf { it > 0 }?.let(s.formatter::duration), s.formatter.size(item.sizeBytes),
            ).joinToString(" · "),
            color = Tone.muted, style = MaterialTheme.typography.bodySmall,
        )
    }
}
