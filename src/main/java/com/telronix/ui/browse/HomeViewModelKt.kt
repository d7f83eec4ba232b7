/*
 * Builds the home screen's row list from chat summaries, resume, watch-later and watched records,
 * and the view model's media flows, then prefetches artwork for the leading entries.
 * rememberHomeRows narrows the model's loaded and recent media to the added-chats set when one
 * exists, resolves which chats to show through rememberHomeChatList, picks chat rows and builds
 * the final rows on one background thread. A HomeChatsMemo carries the last inputs between passes
 * so unchanged inputs skip work. Each result is written to model.lastRows, which seeds the next
 * composition, and PrefetchHomeArt walks the finished rows.
 */
package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.telronix.data.AddedChats
import com.telronix.data.ChatGate
import com.telronix.data.ChatSummary
import com.telronix.data.HomeLayout
import com.telronix.data.HomeRow
import com.telronix.data.HomeRows
import com.telronix.data.KidsLock
import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.data.ShelfEntry
import com.telronix.data.VideoCorrections
import com.telronix.data.WatchLaterRecord
import com.telronix.data.WatchedRecord
import com.telronix.online.OnlineMetadata
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

@Composable
fun rememberHomeRows(
    model: HomeViewModel,
    chats: List<ChatSummary>,
    favourites: Set<Long>,
    continueWatching: List<ResumeRecord>,
    watchLater: List<WatchLaterRecord> = emptyList(),
    watched: Collection<WatchedRecord> = emptyList(),
    recentMinStarred: Int = 2,
    autoFill: Boolean = true,
    layout: HomeLayout? = HomeLayout(),
): List<HomeRow> {

    val addedFilter by AddedChats.ids.collectAsState()
    val rawLoaded by model.loaded.collectAsState()
    val rawRecent by model.recent.collectAsState()
    // A null filter keeps every loaded chat; a non-null set keeps only entries whose key is in it,
    // so an empty set hides all.
    val loaded = remember(rawLoaded, addedFilter) {
        if (addedFilter == null) rawLoaded else rawLoaded.filterKeys { it in addedFilter!! }
    }
    val recent = remember(rawRecent, addedFilter) {
        rawRecent?.let { AddedChats.filter(it, addedFilter) { f -> f.chatId } }
    }
    val partial by model.partial.collectAsState()
    val newEpisodes by model.newEpisodes.collectAsState()
    val stalled by model.stalled.collectAsState()

    // Re-runs followShows whenever the resume or watched records change.
    LaunchedEffect(model, continueWatching, watched) { model.followShows(continueWatching, watched) }


    // Null only when layout is null, and then the effect below neither sets nor requests recent
    // media.
    val needsRecent = layout?.needsRecent
    LaunchedEffect(model, needsRecent) {
        if (needsRecent == null) return@LaunchedEffect
        model.setRecentWanted(needsRecent)
        if (needsRecent) model.requestRecent()
    }

    val loadedChats = chats.isNotEmpty()


    val added = addedFilter
    // Non-empty only when the layout wants recent media and an added-chats set exists.
    val recentChats = (if (needsRecent == true) added else null) ?: emptySet()


    // Adds at most 50 of those ids, in the set's iteration order, to the favourites used for
    // choosing chats.
    val effectiveFavs = remember(favourites, recentChats) {
        if (recentChats.isEmpty()) favourites
        else favourites + recentChats.take(50)
    }
    val chatList = rememberHomeChatList(model, chats, effectiveFavs, recent)


    val memo = remember { HomeChatsMemo() }
    val corrections by VideoCorrections.state.collectAsState()
    // Starting from the model's last rows keeps the screen filled while the first pass below runs.
    val prior = model.lastRows

    val rows by produceState(initialValue = prior,
        continueWatching, watchLater, chatList, favourites,
        loaded, recent, partial, newEpisodes, corrections,
        recentMinStarred, autoFill, stalled, layout, addedFilter,
    ) {
        // Without a layout the rows stay at their initial or last value.
        val current = layout ?: return@produceState
        // These two flags exclude each other, since one needs addedFilter to be null and the other
        // needs it to be non-null.
        val recentPending = autoFill && current.needsRecent && addedFilter == null
        val recentPendingFiltered = current.needsRecent && addedFilter != null
        val recencyChats = addedFilter ?: emptySet()


        // Reuse the picked chats while their inputs are unchanged.
        val recentKey = listOf(chatList, favourites, recent, autoFill, current, addedFilter)
        // A hit needs both a cached chat-row list and an equal key, judged by memo.same, and it
        // also reuses the stored recent source.
        val memoFill = memo.home?.takeIf { memo.same(memo.key, recentKey) }?.let { it to memo.recentFrom }
        val (chatRows, recentOnPlexSource) = memoFill
            ?: withContext(homeBuild) {
                pickRows(current, recentPendingFiltered, chatList, favourites,
                    recencyChats, recentPending, recent, memo)
            }
        memo.key = recentKey
        // Identity check: model.fill runs only when pickRows returned a new list object. Its flag
        // is true once chats have loaded and recent media has either arrived or is not pending.
        if (chatRows !== memo.home) {
            memo.home = chatRows
            model.fill(chatRows, loadedChats && (recent != null || !recentPending))
        }
        memo.recentFrom = recentOnPlexSource

        // When filtered with a non-empty set, this stays pending only while chats have loaded but
        // no recent source was found. With an empty set it is pending whenever filtering applies.
        val recentOnPlexPending = recentPendingFiltered &&
            (if (recencyChats.isNotEmpty()) loadedChats && recentOnPlexSource.isNullOrEmpty() else true)
        // True only for an unfiltered pending fill with no chats, some recent items and no stall.
        val exploreOpensRemote = recentPending && chatList.isEmpty() && !recent.isNullOrEmpty() && !stalled


        // While stalled, each chat row with no loaded entry gets an empty list, and missing recent
        // media becomes empty, so rows build instead of waiting.
        val showLoaded = if (stalled) {
            loaded + chatRows.filter { !loaded.containsKey(it.id) }.associate { it.id to emptyList<MediaItem>() }
        } else loaded
        val showRecent = if (stalled) recent ?: emptyList() else recent


        val buildKey = listOf(continueWatching, watchLater, chatRows, favourites,
            showLoaded, showRecent, partial, newEpisodes, corrections,
            recentMinStarred, autoFill, exploreOpensRemote, current,
            recentOnPlexSource, recentOnPlexPending)
        // Skips the rebuild only when rows are already showing and the key matches the last built
        // one.
        if (value.isNotEmpty() && memo.same(memo.built, buildKey)) return@produceState

        // Debounce rebuilds once rows are already showing.
        if (value.isNotEmpty()) delay(300)
        // produceState cancels and restarts this block when any key changes, so a change during
        // the delay drops this pass.
        val rebuilt = withContext(homeBuild) {
            HomeRows.build(
                continueWatching = continueWatching,
                watchLater = watchLater,
                chats = chatRows,
                loaded = showLoaded,
                recent = showRecent,
                favouriteIds = favourites,
                recentOnPlexMinStarred = recentMinStarred,
                fillEmptyChatsFromRecent = autoFill,
                emptyChatsFromRecent = exploreOpensRemote,
                layout = current,
                recentFrom = recentOnPlexSource,
                recentFromPending = recentOnPlexPending,
                partial = partial,
                newEpisodes = newEpisodes,
            )
        }
        memo.built = buildKey
        model.lastRows = rebuilt
        value = rebuilt

        // Marks rows settled once any rows exist, recent media is known, or no recent fill is
        // pending.
        if (rebuilt.isNotEmpty() || showRecent != null || !recentPending) model.rowsSettled = true
    }

    PrefetchHomeArt(rows, model)
    return rows
}

/**
 * Uses the given chats when there are any. Otherwise it asks the model to learn the favourites
 * plus the first 24 distinct chat ids seen in recent media, and shows KidsLock's choice from the
 * owned and browseable chats.
 */
@Composable
private fun rememberHomeChatList(
    model: HomeViewModel,
    chats: List<ChatSummary>,
    favourites: Set<Long>,
    recent: List<MediaItem>?,
): List<ChatSummary> {
    val owned by model.ownChats.collectAsState()
    val browseable by ChatGate.browsing.collectAsState()
    val fromChatList = chats.isNotEmpty()
    LaunchedEffect(fromChatList, favourites, recent) {
        if (fromChatList) return@LaunchedEffect
        val seen = (recent ?: emptyList()).asSequence().map { it.chatId }
            .distinct().take(24).toList()
        model.learnChats(favourites + seen)
    }
    if (fromChatList) return chats
    return remember(owned, browseable) { KidsLock.chats(owned, browseable) }
}

@Composable
private fun PrefetchHomeArt(rows: List<HomeRow>, model: HomeViewModel) {
    // Does nothing unless online metadata exists and is enabled.
    val online = OnlineMetadata.current ?: return

    val settings by online.settings.collectAsState()
    if (!settings.enabled) return
    val ordered = remember(rows) {
        rows.flatMap { row ->
            val entries = when (row) {
                is HomeRow.Chat -> row.entries
                is HomeRow.Recent -> row.entries
                else -> emptyList()
            }
            // Takes up to 5 entries from a recent row and PREFETCH_PER_ROW from a chat row, using
            // the series cover for shows.
            entries.take(if (row is HomeRow.Recent) 5 else PREFETCH_PER_ROW).map { entry ->
                when (entry) {
                    is ShelfEntry.File -> Ahead(entry.item, show = false, logo = row is HomeRow.Recent)
                    is ShelfEntry.Show -> Ahead(entry.series.cover, show = true, logo = row is HomeRow.Recent)
                }
            }
        }.distinctBy { it.item.id }.sortedByDescending { it.logo }
    }
    // A new ordered list cancels the running loop and starts over.
    LaunchedEffect(ordered) {
        // At most two prefetches run at once, each once the model is idle.
        coroutineScope { prefetchArtLoop(ordered, Semaphore(PREFETCH_PARALLEL), model, online) }
    }
}

/**
 * One thread serialises every row pick and build. The daemon flag keeps it from holding the
 * process open, and it runs one step below normal priority.
 */
private val homeBuild: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { task ->
    Thread(task, "home-rows").apply { isDaemon = true; priority = Thread.NORM_PRIORITY - 1 }
}.asCoroutineDispatcher()

private const val PREFETCH_PER_ROW = 4

private const val PREFETCH_PARALLEL = 2
