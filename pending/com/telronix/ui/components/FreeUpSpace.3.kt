/*
 * Compose rows for reviewing what can be freed: GroupLine draws a section's tri-state checkbox
 * with its freeable size and a group label, ItemLine draws one item, and ButtonRow wraps action
 * buttons end-aligned. Both lines hand their state, tickability and toggle callback to TickLine,
 * while the caller keeps the selection and the ticked byte total. FocusWhenUp keeps retrying focus
 * after each key change on non-touch devices.
 */
package com.telronix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.FreeUpReview
import com.telronix.ui.i18n.localStrings
import kotlinx.coroutines.delay

/** (Re)acquires focus when [key] changes; skipped on touch devices, retried up to six times. */
@Composable
private fun FocusWhenUp(requester: FocusRequester, key: Any) {
    if (isTouch()) return
    // Keying on key restarts the attempts whenever it changes; each try waits 50 ms first, so it
    // gives up after about 300 ms.
    LaunchedEffect(key) {
        repeat(6) {
            delay(50)
            // A throwing requestFocus counts as a failed try rather than crashing, and the loop
            // goes on.
            if (runCatching { requester.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
}

/** Button row — end-aligned, wrapping. */
@Composable
internal fun ButtonRow(pad: Dp, content: @Composable () -> Unit) {
    FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = pad),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

@Composable
internal fun GroupLine(
    section: FreeUpReview.Section,
    tick: FreeUpReview.Tick,
    ticked: Long,
    pad: Dp,
    focus: FocusRequester,
    onToggle: () -> Unit,
) {
    val s = localStrings.current
    val f = s.formatter
    // Some maps to Indeterminate, the mixed checkbox look for a partly chosen section.
    val state = when (tick) {
        FreeUpReview.Tick.On -> ToggleableState.On
        FreeUpReview.Tick.Off -> ToggleableState.Off
        FreeUpReview.Tick.Some -> ToggleableState.Indeterminate
    }
    val detail = when (section.group) {
        // Downloads is labelled by its item count, while Recent uses section.count.
        FreeUpReview.Group.Downloads -> s.downloadsReviewGroupDownloads(section.items.size)
        FreeUpReview.Group.Unfinished -> s.downloadsReviewGroupUnfinished
        // The count is clamped, so a Recent count of 0 still reads as 1.
        FreeUpReview.Group.Recent -> s.downloadsReviewGroupRecent(section.count.coerceAtLeast(1))
        FreeUpReview.Group.Unmatched -> s.downloadsReviewGroupUnmatched
        FreeUpReview.Group.Pictures -> s.downloadsReviewGroupPictures
    }
    // "<got> of <total>" while a partial subset is chosen, "<total>" else.
    // Only a real selectable subset has a cut yet to decide; an impartible
    // section goes whole or not at all, so it always shows the total.
    val size = if (section.byItem && tick == FreeUpReview.Tick.Some) {
        s.commonOfTotal(f.bytes(ticked), f.bytes(section.freeable))
    } else {
        f.bytes(section.freeable)
    }
    // Whether the row can be toggled comes from section.tickable, not from the tick state.
    TickLine(state, section.tickable, onToggle, pad, focus, end = 6.dp) {
        Text(
            "$size  ·  $detail",
            style = MaterialTheme.typography.bodyMedium,
            color = if (it) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun ItemLine(item: FreeUpReview.Item, checked: Boolean, pad: Dp, onToggle: () -> Unit) {
    val s = localStrings.current
    val f = s.formatter
    // An item that is not free always shows Off, even when checked is true.
    val state = if (checked && item.free) ToggleableState.On else ToggleableState.Off
    TickLine(state, item.free, onToggle, pad, start = 22.dp) {
        // Unfinished items show their progress whatever their age; otherwise an age of 0 shows
        // today and any other value shows days ago.
        val foot = when {
            item.unfinished -> s.downloadsUnfinished(item.progress)
            item.ageDays == 0 -> s.taskStatusToday
            else -> s.taskStatusDaysAgo(item.ageDays.toInt())
        }
        Text(
            "${item.name}  ·  ${f.bytes(item.freeable)}  ·  $foot",
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            color = if (it) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
