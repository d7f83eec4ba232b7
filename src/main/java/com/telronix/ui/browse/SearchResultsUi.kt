/*
 * Builds the search result list from a ResultGroup and its chats, and turns search state into
 * text. SearchResultCard puts ResultPoster, the facts line from resultFacts, AvatarStack,
 * CopiesChip and the device and lock icons into one row, and SearchResultSkeleton draws the same
 * layout while a request is out. The label properties, HidingFilter.message and searchStatus turn
 * enums and GlobalSearchState into strings through L. The composables read strings from
 * LocalStrings.current, while the plain functions use L directly.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telronix.data.ChatBrief
import com.telronix.data.GlobalSearch
import com.telronix.data.HidingFilter
import com.telronix.data.MediaItem
import com.telronix.data.MediaMapper
import com.telronix.data.NameInitial
import com.telronix.data.ResultGroup
import com.telronix.data.SearchChatType
import com.telronix.data.SearchQuality
import com.telronix.data.SearchSort
import com.telronix.data.SeriesShelf
import com.telronix.i18n.L
import com.telronix.ui.components.DrawnLetter
import com.telronix.ui.components.MediaArt
import com.telronix.ui.components.NameArt
import com.telronix.ui.components.NameArtTile
import com.telronix.ui.components.PosterArt
import com.telronix.ui.components.ProgressLine
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.rememberCover
import com.telronix.ui.components.rememberShimmer
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.online.rememberMeta
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone

/** A row of overlapping avatars for the chats a result came from, with a count when there are more chats than [max]. The row reads all chat names as its content description. */
@Composable
fun AvatarStack(
    chatIds: List<Long>,
    chats: Map<Long, ChatBrief>,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    max: Int = 3,
) {
    val s = LocalStrings.current
    // Only the first max chats get an avatar, and rest counts the others: with 5 chats and max 3,
    // three circles show and rest is 2.
    val shown = chatIds.take(max)
    val rest = chatIds.size - shown.size
    // The description names every chat, not only the shown ones, and skips ids missing from chats.
    // Each title is wrapped in Unicode isolate marks so a right-to-left title cannot reorder the
    // comma-separated list.
    val names = chatIds.mapNotNull { chats[it]?.title }.joinToString(", ") { "\u2068$it\u2069" }
    Row(modifier.semantics { contentDescription = s.searchInChats(names) }, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Each avatar after the first adds 0.6 of size, so 3 avatars at 20dp need 20 + 12 × 2 =
        // 44dp. The coercion keeps an empty list at one avatar's width instead of going negative.
        Box(Modifier.width(size + size * 0.6f * (shown.size - 1).coerceAtLeast(0)).height(size)) {
            // Each circle is shifted 0.6 of size right of the one before, so later circles overlap
            // earlier ones. The background-coloured border keeps each edge visible.
            shown.forEachIndexed { i, chatId ->
                ChatAvatar(chats[chatId], size, Modifier.offset(x = size * 0.6f * i).border(1.5.dp, Tone.background, CircleShape))
            }
        }
        // "+N" when some chats are not shown, else the name of the only chat.
        val label = if (rest > 0) s.searchAndMore(rest) else shown.singleOrNull()?.let { chats[it]?.title }?.let { "\u2068$it\u2069" }
        // No label is shown when two or three chats are all shown, when there are none, or when
        // the single chat has no title. In those cases the spacer is dropped too.
        if (label != null) {
            Spacer(Modifier.width(6.dp))
            Text(label, style = MaterialTheme.typography.labelMedium, color = Tone.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Year, episode count, best quality, runtime and size range of a result, joined into one line. */
fun resultFacts(group: ResultGroup): String {
    // The title is needed here only to test whether it already contains the year.
    val title = GlobalSearch.titleOf(group)
    // Shows get no year, and a year already in the title is not repeated.
    val year = if (group.isShow) null else SeriesShelf.episodeOf(group.lead).year?.let { "$it" }?.takeIf { it !in title }
    val episodes = group.isShow.takeIf { it }?.let { L.searchEpisodes(group.episodeCount) }
    // A duration of zero or less counts as unknown and is left out.
    val runtime = group.lead.durationSec.takeIf { it > 0 && !group.isShow }?.let(MediaMapper::formatDuration)
    // A missing range or an empty formatted span adds nothing.
    val size = group.sizeRange?.let { range ->
        with(L.messages.formatter) { sizeSpan(range.first, range.last) }.takeIf { it.isNotEmpty() }
    }
    // Missing facts are dropped, so the separators appear only between present facts. With no
    // facts the result is an empty string, which the card checks before drawing the line.
    return listOfNotNull(year, episodes, group.bestQuality, runtime, size).joinToString("  ·  ")
}

/** The row for one result, with the chat or chats it came from as little circles. */
@Composable
fun SearchResultCard(
    group: ResultGroup,
    chats: Map<Long, ChatBrief>,
    progress: (MediaItem) -> Float?,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    posterWidth: Dp = 64.dp,
) {
    val s = LocalStrings.current
    // These are keyed on group, so the item, title and facts are recomputed only when a different
    // group arrives, not on every recomposition.
    val item = remember(group) { group.asItem() }
    val title = remember(group) { GlobalSearch.titleOf(group) }
    val facts = remember(group) { resultFacts(group) }
    // Progress of the first copy that has any.
    val started = group.copies.firstNotNullOfOrNull { progress(it) }
    // A highlighted row gets a faint 18% tint of the focus colour, and an unhighlighted row stays
    // transparent.
    val fill = if (highlighted) Tone.focusFill.copy(alpha = 0.18f) else Color.Transparent
    Row(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(Corner.medium))
            .background(fill)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ResultPoster(item, Modifier.width(posterWidth), started)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = Tone.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (facts.isNotEmpty()) Text(
                facts, style = MaterialTheme.typography.bodySmall, color = Tone.muted,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the avatars whatever width is left after the chip and icons, so
                // the chat name ellipsizes before they are squeezed.
                AvatarStack(group.chatIds, chats, Modifier.weight(1f))
                val copies = group.copies; val n = remember(copies) { group.fileCount }
                // Shows have no copies chip, and a single file needs none.
                if (n > 1 && !group.isShow) CopiesChip(n)
                // The download mark appears when at least one copy is on the device.
                if (group.copies.any { it.onDevice }) Icon(TmIcons.download, contentDescription = s.searchOnDevice, modifier = Modifier.size(14.dp), tint = Tone.accent)
                // No copy can be saved.
                if (group.copies.all { !it.canBeSaved }) Icon(TmIcons.lock, contentDescription = null, modifier = Modifier.size(14.dp), tint = Tone.muted)
            }
        }
    }
}

/** The poster for a result, with a bar of how far you are in it across the foot of the art when you have started it. */
@Composable
fun ResultPoster(item: MediaItem, modifier: Modifier = Modifier, fraction: Float? = null) {
    val meta = rememberMeta(item)
    // The art is forced to 2:3 and clipped, so the progress bar's ends follow the rounded corners.
    Box(modifier.aspectRatio(2f / 3f).clip(RoundedCornerShape(Corner.small))) {
        PosterArt(
            item.miniThumbnail, item.thumbnailFileId, rememberCover(item), meta?.posterUrl,
            Modifier.fillMaxSize(), true, false,
        )
        // The bar is drawn after the art so it lies on top, and only for a fraction above zero.
        if (fraction != null && fraction > 0f) ProgressLine(
            fraction,
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
        )
    }
}

/** A pill with the number of copies of a result. */
@Composable
fun CopiesChip(count: Int, modifier: Modifier = Modifier, onArt: Boolean = false) =
    Box(modifier.clip(CircleShape).background(if (onArt) Tone.scrim else Tone.surfaceHigh).padding(horizontal = 8.dp, vertical = 2.dp)) {
        // onArt switches to the scrim background and matching text colour for a chip drawn over an
        // image.
        Text(LocalStrings.current.searchCopies(count), style = MaterialTheme.typography.labelSmall, color = if (onArt) Tone.onArt else Tone.text, maxLines = 1)
    }

/** While the request is out: a result line the shape of the one that is coming. */
@Composable
fun SearchResultSkeleton(modifier: Modifier = Modifier, posterWidth: Dp = 64.dp) {
    // One shimmer value is passed to every box in the row.
    val shimmer = rememberShimmer()
    Row(
        modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The poster box uses the same width and 2:3 ratio as ResultPoster, so the row keeps its
        // size when the real result replaces it.
        SkeletonBox(shimmer, Modifier.width(posterWidth).aspectRatio(2f / 3f))
        Column(Modifier.weight(1f).padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The three boxes stand for the title line, the facts line and the pill-shaped avatar
            // row.
            SkeletonBox(shimmer, Modifier.fillMaxWidth(0.7f).height(14.dp))
            SkeletonBox(shimmer, Modifier.fillMaxWidth(0.5f).height(10.dp))
            SkeletonBox(shimmer, Modifier.width(60.dp).height(16.dp), shape = CircleShape)
        }
    }
}

/** The quality's tag, or the "any quality" label when it has none. */
val SearchQuality.label: String get() = tag ?: L.searchFilterAnyQuality

/**
 * The when covers all four sorts, so a new SearchSort must be added here before this compiles.
 */
val SearchSort.label: String get() = when (this) {
    SearchSort.BestMatch -> L.searchSortBest
    SearchSort.Newest -> L.searchSortNewest
    SearchSort.BestQuality -> L.searchSortQuality
    SearchSort.Largest -> L.searchSortLargest
}

/**
 * ChatType hiding messages also use these labels.
 */
val SearchChatType.label: String get() = when (this) {
    SearchChatType.All -> L.browseFilterAll
    SearchChatType.Channels -> L.browseFilterChannels
    SearchChatType.Groups -> L.browseFilterGroups
    SearchChatType.People -> L.browseFilterPeople
}

/** The sentence telling which of the person's filters is hiding results. */
fun HidingFilter.message(state: GlobalSearchState): String = when (this) {
    // The filter's quality tag comes first, then the query's own quality tag, then an empty string
    // when neither has one.
    HidingFilter.Quality -> L.searchHiddenByQuality((state.filters.quality.tag ?: state.query.quality.tag).orEmpty())
    HidingFilter.SmallClips -> L.searchHiddenBySmall
    HidingFilter.ChatType -> L.searchHiddenByType(state.filters.chatType.label)
    HidingFilter.Archived -> L.searchHiddenByArchived
}

/** A status line for the search, or null when there is nothing to report. */
fun searchStatus(state: GlobalSearchState): String? = when {
    // The first matching case wins, so a flood wait hides offline and error states, and offline
    // hides an error.
    state.floodWait > 0 -> L.searchFloodWait(state.floodWait)
    state.offline -> L.searchOffline
    // The error value is passed straight to the failure message.
    state.error != null -> L.searchFailed(state.error)
    state.stillSearching -> L.searchStillSearching
    else -> null
}
