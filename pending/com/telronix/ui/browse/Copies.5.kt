package com.telronix.ui.browse

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaFacts
import com.telronix.data.MediaItem
import com.telronix.data.SeriesShelf
import com.telronix.data.SplitPieces
import com.telronix.data.VideoCopies
import com.telronix.data.copyQuality
import com.telronix.ui.components.isTouch
import com.telronix.ui.components.rememberLessMotion
import com.telronix.ui.components.rememberStepTick
import com.telronix.ui.components.riseIn
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch

/**
 * Lists the copies of [item], grouped by picture quality. The row whose group holds the picked
 * copy (or, before a pick, [item] itself) is marked as chosen, and that row takes [chosenFocus]
 * when one is given. [header] adds the title and the sub-line above the table.
 */
@Composable
private fun CopyChooser(
    header: Boolean,
    item: MediaItem,
    files: List<Pair<MediaItem, List<MediaItem>>>,
    chatTitle: String?,
    started: (MediaItem) -> Boolean,
    chosenFocus: FocusRequester? = null,
    onChoose: (MediaItem) -> Unit
) {
    val s = LocalStrings.current
    // One row per group, shown by the member matching the opened item or else the group lead.
    // Sorted tallest first, then largest. Keyed on files and item.id, so a new item rebuilds the
    // rows.
    val rows = remember(files, item.id) {
        files
            .map { (lead, members) -> (members.firstOrNull { it.id == item.id } ?: lead) to members }
            .sortedWith(
                compareByDescending<Pair<MediaItem, List<MediaItem>>> {
                    // A copy with unknown height sorts as 0, below every known height.
                    VideoCopies.heightOf(it.first) ?: 0
                }.thenByDescending { it.first.sizeBytes }
            )
    }
    /** Whether the copies were posted on different days; the posting date is only shown then. */
    val differentDays = remember(rows) { rows.map { it.first.date / 86_400 }.distinct().size > 1 }
    val chatLabel: (MediaItem) -> String? = { copy -> copyChatOf(item, chatTitle, copy) }
    /** The chats the copies come from; a row only names its chat when there is more than one. */
    val chatsHeard = remember(rows) { rows.mapNotNull { (copy, _) -> chatLabel(copy) }.distinct() }
    /** Rows grouped by quality label; copies without a known height come last. */
    val byQuality = remember(rows) {
        // Only copies with a known height get a quality label. sortedBy is stable and false sorts
        // before true, so the null bucket goes last and each bucket keeps the height/size order.
        rows.groupBy { (copy, _) -> VideoCopies.heightOf(copy)?.let { copyQuality(copy) } }
            .entries.sortedBy { (quality, _) -> quality == null }
    }

    val nativeTv = isTouch()
    val reduced = rememberLessMotion()
    val step = rememberStepTick()
    val chooseScope = rememberCoroutineScope()
    /** Which copy is being opened. */
    var picked by remember(item.id) { mutableStateOf<String?>(null) }
    // Only the first pick counts; later taps are ignored until item.id changes and resets picked.
    val onPick: (MediaItem) -> Unit = { copy ->
        if (picked == null) {
            picked = copy.id
            step()
            // step() has already run. With isTouch or less motion, onChoose is called inline;
            // otherwise it is launched in the composition's scope instead.
            if (nativeTv || reduced) onChoose(copy)
            else chooseScope.launch { onChoose(copy) }
        }
    }
    // Runs across all buckets, so each row gets its own stagger index for riseIn. It restarts at 0
    // on every composition.
    var rowIndex = 0
    Column {
        if (header) {
            Text(
                SeriesShelf.tileTitle(item),
                style = MaterialTheme.typography.titleLarge,
                color = Tone.text,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (header) {
            Text(
                copiesSubtitle(item, files, chatTitle, s),
                style = MaterialTheme.typography.bodyMedium,
                color = Tone.muted,
                modifier = Modifier.padding(top = 2.dp, bottom = 8.dp)
            )
        }

        // A null bucket is shown under the detailCopyOther label.
        byQuality.forEach { (bucket, bucketRows) ->
            Text(bucket ?: s.detailCopyOther, style = MaterialTheme.typography.labelLarge, color = Tone.accent, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 4.dp))
            bucketRows.forEach { (copy, group) ->
            val facts = MediaFacts.of(copy)
            // A size of 0 or less falls back to copyHeading.
            val size = copy.sizeBytes.takeIf { it > 0 }?.let { SplitPieces.sizeFact(copy, s.formatter.size(it)) } ?: copyHeading(copy)
            val heard = listOf(facts.source, facts.videoCodec, facts.dynamicRange, copySound(copy))
                .filterNotNull().joinToString("  ·  ")
            val sub = listOfNotNull(
                copyFit(copy, s, rows.map { it.first }),
                copy.durationSec.takeIf { it > 0 }?.let { s.formatter.duration(it) },
                copy.date.takeIf { differentDays && it > 0 }?.let { s.detailCopyPosted(s.formatter.date(it * 1000L)) },
                chatLabel(copy)?.takeIf { chatsHeard.size > 1 }?.let { s.detailCopyFrom(it) },
                when (copy.locality) {
                    MediaItem.Locality.Downloaded -> s.gridBadgeDownloaded
                    MediaItem.Locality.Cached -> s.detailCopyOnDevice
                    MediaItem.Locality.Remote -> null
                },
                s.detailCopyStarted.takeIf { group.any(started) },
                postedAgain(group, s)
            ).joinToString("  ·  ")
            // Marked by id: the group holding the picked copy, or before a pick the opened item.
            val isChosen = picked?.let { id -> group.any { it.id == id } } ?: group.any { it.id == item.id }
            // Focus goes to the group holding the opened item, even after another copy is picked.
            CopyOption(copy, size, heard, sub, isChosen, { onPick(copy) }, riseIn(Modifier, rowIndex++, nativeTv), chosenFocus?.takeIf { group.any { it.id == item.id } })
            }
        }
    }
}
