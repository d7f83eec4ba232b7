/*
 * Builds the rows and closing buttons of a review screen for freeing storage: an optional low
 * storage banner, an empty-state line, then one group row per shown section followed by that
 * section's item rows, and finally cancel or close plus a free button. The shared picks state is
 * read by each group row to work out its tick and ticked bytes, and is replaced when a group is
 * toggled. One FocusRequester goes to whichever element should take initial focus: the banner, the
 * first group row or the cancel button.
 */
package com.telronix.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.FreeUpReview
import com.telronix.i18n.LocaleFormatter
import com.telronix.i18n.Messages
import com.telronix.ui.theme.Tone

/**
 * Emits the banner into the given scope; the requester is attached whether or not landOnLow is
 * set.
 */
private fun LazyListScope.lowStorageLine(
    lowStorage: LowStorageOffer,
    pad: Dp,
    landOnLow: Boolean,
    first: FocusRequester,
    scope: LazyListScope,
) {
    scope.item(key = "low") {
        LowStorageBanner(
            freeBytes = lowStorage.freeBytes,
            contentBytes = lowStorage.contentBytes,
            onClean = lowStorage.onClean,
            onDismiss = lowStorage.onDismiss,
            modifier = Modifier
                .padding(horizontal = pad)
                .padding(bottom = 4.dp)
                .focusProperties {
                    // Only when focus is meant to land here is canFocus forced true; otherwise the
                    // banner's own focus setting is left as it is.
                    if (landOnLow) {
                        canFocus = true
                    }
                }
                .focusRequester(first),
        )
    }
}

/** The empty state shown when there's nothing left to clear. */
private fun LazyListScope.nothingLine(s: Messages, pad: Dp, scope: LazyListScope) {
    // Fixed key "nothing" keeps this row apart from the "low", "g-" and "i-" keys.
    scope.item(key = "nothing") {
        Text(
            text = s.downloadsReviewNothing,
            modifier = Modifier.padding(horizontal = pad, vertical = 12.dp),
            color = Tone.text,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

// Stable list key for an item, unique across sections.
private fun itemKey(section: FreeUpReview.Section, item: FreeUpReview.Item) = "i-${section.group.name}-${item.key}"

private fun LazyListScope.groupLine(
    section: FreeUpReview.Section,
    pad: Dp,
    landOnLow: Boolean,
    index: Int,
    firstGroup: Int,
    first: FocusRequester,
    picks: MutableState<FreeUpReview.Picks>,
    scope: LazyListScope,
) {
    // The "g-" prefix keeps group keys apart from the "i-" item keys even when names match.
    scope.item(key = "g-${section.group.name}") {
        // Reading picks.value inside the row makes it recompose on each change of picks. The
        // remembered toggle reads picks.value when it runs, so it still works from the latest
        // picks.
        val tick = FreeUpReview.tick(picks.value, section)
        val ticked = FreeUpReview.bytes(picks.value, section)

        // The first group takes the initial focus unless focus lands on the
        // low storage line. The toggle is remembered per section.
        GroupLine(
            section = section,
            tick = tick,
            ticked = ticked,
            pad = pad,
            focus = if (!landOnLow && index == firstGroup) first else null,
            onToggle = remember(section) { { picks.value = FreeUpReview.toggleGroup(picks.value, section) } },
        )
    }
}

/**
 * Rows come out in a fixed order: banner, empty text, then each section's group row directly above
 * its items. The index compared with firstGroup is the position within shown.
 */
private fun LazyListScope.lazyColumnContent(
    lowStorage: LowStorageOffer?,
    nothing: Boolean,
    shown: List<FreeUpReview.Section>,
    pad: Dp,
    landOnLow: Boolean,
    first: FocusRequester,
    s: Messages,
    firstGroup: Int,
    picks: MutableState<FreeUpReview.Picks>,
) {
    if (lowStorage != null) {
        lowStorageLine(lowStorage, pad, landOnLow, first, this)
    }
    // The empty line does not depend on shown, so it can appear together with section rows.
    if (nothing) {
        nothingLine(s, pad, this)
    }
    shown.forEachIndexed { index, section ->
        groupLine(section, pad, landOnLow, index, firstGroup, first, picks, this)

        // Each item of the section is its own entry in the lazy list.
        items(section.items, key = { itemKey(section, it) }) { item ->
            itemContent(section, item, pad, picks)
        }
    }
}

/**
 * The closing actions: cancel or close, and the free button when there is
 * something to free.
 */
@Composable
private fun reviewActions(
    nothing: Boolean,
    s: Messages,
    landOnCancel: Boolean,
    first: FocusRequester,
    onDismiss: () -> Unit,
    tv: Boolean,
    f: LocaleFormatter,
    total: Long,
    onConfirming: (Boolean) -> Unit,
    doomed: List<FreeUpReview.Section>,
    onFree: (FreeUpReview.Picks) -> Unit,
    picks: MutableState<FreeUpReview.Picks>,
) {
    // The dismiss button is always present, labelled close when there is nothing to free and
    // cancel otherwise.
    ReviewButton(
        label = if (nothing) s.commonClose else s.commonCancel,
        icon = null,
        onClick = onDismiss,
        kind = ButtonKind.Quiet,
        modifier = if (landOnCancel) Modifier.focusRequester(first) else Modifier,
        large = tv,
    )
    if (!nothing) {
        val label = s.downloadsReviewButton(f.bytes(total))
        // picks is not a remember key, but the lambda reads picks.value when clicked, so onFree
        // gets the current picks.
        val onConfirm = remember(doomed, onConfirming, onFree) {
            {
                // With a non-empty doomed list, the click only calls onConfirming(true) and
                // nothing is freed yet.
                if (doomed.isNotEmpty()) {
                    // A non-empty doomed list needs a confirmation step first.
                    onConfirming(true)
                } else {
                    onFree(picks.value)
                }
            }
        }
        // A total of 0 still shows the button, but disabled.
        ReviewButton(
            label = label,
            icon = null,
            onClick = onConfirm,
            kind = ButtonKind.Primary,
            enabled = total > 0L,
            large = tv,
        )
    }
}
