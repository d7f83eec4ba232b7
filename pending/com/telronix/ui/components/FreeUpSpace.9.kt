/*
 * Shows a dialog for freeing storage: in review mode it lists candidates and an optional
 * low-storage offer, keeping the user's selection in local state, and in confirm mode it shows a
 * warning with the count and size of what is picked. Data flows from ctx.items, captured on first
 * composition, through picks into the derived doomed list and total, which both modes read. The
 * caller owns the confirming flag and is told of changes through onConfirming, while the focus
 * requesters made here are shared with the list, the button rows and FocusWhenUp.
 */
package com.telronix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.telronix.data.FreeUpReview
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.floatingSurface

/** Text style with tabular (fixed-width) figures, so byte totals line up. */
private val Tabular = TextStyle(fontFeatureSettings = "tnum")

// Review panel for freeing up space: either the list of candidates to pick from,
// or, once confirming, a warning with the amount that will be deleted.
@Composable
fun FreeUpReviewPanel(
    checked: Set<String>,
    confirming: Boolean,
    onConfirming: (Boolean) -> Unit,
    lowStorage: LowStorageOffer? = null,
    onFree: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
    ctx: BrowseContext = BrowseContext(),
    modifier: Modifier = Modifier,
) {
    val s = strings
    val f = rememberFormatter()
    val tv = LocalTvMode.current
    val pad = PageGutter

    // remember has no key, so ctx.items is read once on first composition; later changes to ctx do
    // not reach this panel while it stays composed.
    val shown: List<Any> = remember { ctx.items }
    // This is -1 when no shown entry is a LibraryItem, so landOnCancel is true in that case.
    val firstGroup = shown.indexOfFirst { it is LibraryItem }
    val first = remember { FocusRequester() }
    val keep = remember { FocusRequester() }
    // Also captured once, so landOnLow and landOnCancel keep their first values even if lowStorage
    // changes later, whereas nothing below is recomputed on every composition.
    val landOnLow = remember { lowStorage != null }
    val landOnCancel = remember { !landOnLow && firstGroup < 0 }
    // The selection is copied from checked once and then owned here; the lazy list replaces it
    // through its setter lambda, and later changes to checked are not picked up.
    var picks by remember { mutableStateOf(checked.toSet()) }

    // Keyed on picks, so the count and bytes shown follow the current selection.
    val doomed = remember(picks) {
        shown.filterIsInstance<FreeUpReview.Item>().filter { it.key in picks }
    }
    // True when there are no candidate items and no low-storage offer. It hides the total line and
    // is passed to both rows.
    val nothing = shown.none { it is FreeUpReview.Item } && lowStorage == null

    // Same filter as doomed, then summed: with Items a of 100 bytes and b of 50 bytes and picks =
    // {a}, doomed holds a and total is 100. Keys in picks that match no shown Item add nothing.
    val total = remember(picks) {
        shown.filterIsInstance<FreeUpReview.Item>().filter { it.key in picks }.sumOf { it.bytes }
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(modifier.floatingSurface().padding(vertical = pad)) {
            // The caller decides this flag; the panel only asks to change it through onConfirming,
            // which is handed to both button rows.
            if (confirming) {
                // weight(1f, fill = false) lets the warning shrink and scroll instead of pushing
                // the button row out of a short dialog.
                Column(
                    Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = pad),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(TmIcons.Warning, null, Modifier.size(24.dp), tint = Tone.danger)
                    Text(
                        s.downloadsReviewConfirmTitle(doomed.size),
                        color = Tone.text,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        s.downloadsReviewConfirmBody(doomed.size, f.bytes(doomed.sumOf { it.bytes }), f.bytes(total)),
                        color = Tone.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.size(20.dp))
                ButtonRow(pad) {
                    FreeUpReviewPanelConfirmRow(s, keep, onConfirming, tv, f, total, onFree, picks)
                }
                // keep is given to both the confirm row and FocusWhenUp, under a key that differs
                // from the review key used below.
                FocusWhenUp(keep, "confirm")
            } else {
                Column(Modifier.padding(horizontal = pad)) {
                    Text(
                        s.downloadsFreeUpSpace,
                        color = Tone.text,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        s.downloadsFreeUpSpaceNote,
                        Modifier.padding(top = 8.dp),
                        color = Tone.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.size(12.dp))
                // Same weight setting as the warning: the list takes only the height it needs but
                // gives way so the total and buttons stay visible.
                LazyColumn(Modifier.weight(1f, fill = false).fillMaxWidth()) {
                    // The list hands back each new selection as a whole set; assigning it to picks
                    // makes doomed and total recompute, since both are keyed on picks.
                    FreeUpReviewPanelLazyList(
                        lowStorage, nothing, shown, pad, landOnLow, first, s, firstGroup, picks,
                    ) { picks = it }
                }
                HorizontalDivider(color = Tone.outline)
                Spacer(Modifier.size(12.dp))
                if (!nothing) {
                    Text(
                        s.downloadsReviewTotal(f.bytes(total)),
                        Modifier.padding(horizontal = pad).padding(bottom = 12.dp),
                        color = Tone.text,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium.merge(Tabular),
                    )
                }
                ButtonRow(pad) {
                    // The cancel row gets the same picks, doomed and total the confirm view shows,
                    // plus landOnCancel and the first requester.
                    FreeUpReviewPanelCancelRow(
                        nothing, s, landOnCancel, first, onDismiss, tv, f, total, onConfirming, doomed, onFree, picks,
                    )
                }
                // Re-focus when the panel lands on (or leaves) the low-storage offer.
                FocusWhenUp(first, "review-$landOnLow")
            }
        }
    }
}
