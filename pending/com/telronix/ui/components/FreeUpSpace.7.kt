/*
 * Shows a dialog in which the user reviews storage sections, ticks what to remove and confirms
 * before anything is freed. FreeUpReviewDialog sizes the panel to the window and owns the
 * confirming flag. It passes the flag and a setter down, so both the dialog's dismiss and the
 * panel's buttons can move between the review and the confirm step. FreeUpReviewPanel keeps the
 * picks and lists one row per section under a storage chart. Below the list it shows Keep and
 * Confirm while confirming, a lone Close when nothing can be freed, or otherwise Keep and a
 * Confirm that is enabled only for a nonzero total.
 */
package com.telronix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.window.Dialog
import com.telronix.data.FreeUpReview
import com.telronix.data.StorageChart

@Composable
fun FreeUpReviewDialog(
    sections: List<FreeUpReview.Section>,
    onFree: (FreeUpReview.Picks) -> Unit,
    onDismiss: () -> Unit,
    lowStorage: LowStorageOffer? = null,
) {
    // Shared with the panel through its confirming argument and setter, so the dialog and the
    // buttons both change it.
    var confirming by remember { mutableStateOf(false) }
    // Dismissing while confirming steps back to the review instead of closing it.
    Dialog(onDismissRequest = { if (confirming) confirming = false else onDismiss() }) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val touch = isTouch()
            // Width is the smaller of the window less 32dp and a cap of 560dp on touch or 640dp
            // otherwise; a 400dp-wide touch window gives min(368, 560) = 368dp.
            val panel = min(maxWidth - 32.dp, if (touch) 560.dp else 640.dp)
            // Height is capped at the window height less 16dp below 480dp, else less 48dp; 400dp
            // allows at most 384dp, and 800dp allows 752dp.
            FreeUpReviewPanel(
                sections,
                onFree,
                onDismiss,
                Modifier.width(panel).heightIn(max = maxHeight - if (maxHeight < 480.dp) 16.dp else 48.dp),
                lowStorage,
                confirming,
                { confirming = it },
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FreeUpReviewPanel(
    sections: List<FreeUpReview.Section>,
    onFree: (FreeUpReview.Picks) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    lowStorage: LowStorageOffer? = null,
    confirming: Boolean = false,
    onConfirming: (Boolean) -> Unit = {},
) {
    val s = strings()
    val f = formatter()
    val tv = isTv()
    val confirm = remember { FocusRequester() }
    val keep = remember { FocusRequester() }

    // What the review will remove, starting from the default picks.
    var picks by remember { mutableStateOf(FreeUpReview.Picks.defaults(sections)) }
    // Remembered without a key and never reassigned, so the chart, rows and total keep using the
    // sections from the first composition.
    var before by remember { mutableStateOf(sections) }

    // No section has anything to act on.
    val nothingToFree = before.all { !it.quietAppSpace && it.items.isEmpty() }

    // Target of entry focus. With nothing to free, it goes on Close and, when the low-storage line
    // is shown, on that line too. On TV it is Confirm's requester. Otherwise it goes to the first
    // row. An empty section list counts as nothing to free, since all holds on an empty list.
    // requestFocus throws when the requester is attached to nothing, hence the runCatching.
    val first = when {
        nothingToFree -> FocusRequester()   // only button to land on
        tv -> confirm
        else -> FocusRequester()            // first tickbox when there is one
    }
    // Start with focus inside the panel.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    // When the confirm step opens, move focus onto its Keep button.
    LaunchedEffect(confirming) { if (confirming) runCatching { keep.requestFocus() } }

    PanelSurface(modifier = modifier) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // Header bar: a tap closes the panel except on TV, where the click does nothing
                // and a different title is shown.
                Surface(
                    onClick = if (tv) ({}) else onClose,
                    shape = RoundedCornerShape(0.dp),
                    color = t.color.bgAlt,
                    contentColor = t.color.fgSubtle,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                ) {
                    Box(Modifier.padding(horizontal = 24.dp).fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                        val head = if (tv) s.downloadsReviewTitle else s.downloadsReviewTabTitle
                        Text(head, style = t.type.label, color = t.color.fg)
                    }
                }
                // weight(1f) gives the list the height left after the header, summary and buttons,
                // so only the list scrolls.
                Box(Modifier.fillMaxSize().weight(1f)) {
                    Column(Modifier.fillMaxSize()) {
                        val listState = rememberLazyListState()
                        // With nothing to free, scroll down to the low-storage line once it is laid out below.
                        LaunchedEffect(nothingToFree, lowStorage) {
                            if (nothingToFree && lowStorage != null) {
                                // Collects until a key changes or the panel leaves composition.
                                // Whenever more content lies below, it scrolls to totalItemsCount,
                                // one past the last index. With 2 sections plus the low-storage
                                // line there are 4 items, so the target is 4.
                                snapshotFlow { listState.canScrollForward }.collect { canGoDeeper ->
                                    if (canGoDeeper) {
                                        runCatching {
                                            listState.scrollToItem(listState.layoutInfo.totalItemsCount)
                                        }
                                    }
                                }
                            }
                        }
                        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                            val pad = if (tv) 48.dp else 24.dp
                            // True when the low-storage line, not a tickbox, takes entry focus.
                            val landOnLow = nothingToFree && lowStorage != null
                            item {
                                // Gets Confirm's requester only when there is no low-storage line.
                                // Its free-up action calls onFree with the current picks directly,
                                // skipping the confirm step.
                                StorageOverview(
                                    StorageChart.of(before).figures,
                                    measured = true,
                                    nothingToFree = nothingToFree,
                                    onFreeUp = {
                                        onFree(picks)
                                    },
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = pad, vertical = 20.dp),
                                    large = tv,
                                    focus = if (lowStorage != null) FocusRequester() else confirm,
                                )
                            }
                            // Each tick replaces picks with a new value from with, which
                            // recomposes the summary and total; only row 0 receives the entry
                            // requester.
                            itemsIndexed(before) { i, section ->
                                ReviewRow(
                                    section = section,
                                    selected = FreeUpReview.picked(picks, section),
                                    onSelectedChange = { picks = picks.with(it, section) },
                                    large = tv,
                                    leading = if (i == 0) first else null,
                                )
                            }
                            if (lowStorage != null) {
                                item { LowStorageLine(lowStorage, pad, if (landOnLow) first else null) }
                            }
                        }
                    }
                }
                // The summary is hidden when no section has anything to act on.
                if (!nothingToFree) ReviewSummary(picks)
                // Bytes the current picks would free from the fixed section list, recomputed on
                // each recomposition and shown in the Confirm label.
                val total = picks.freedBy(before)
                // maxItemsInEachRow = 1 puts each button on its own right-aligned row, 8dp apart.
                FlowRow(
                    Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    maxItemsInEachRow = 1,
                ) {
                    // The confirm step is checked first, so its buttons win over the
                    // nothing-to-free case.
                    if (confirming) {
                        // Only leaves the confirm step; the LaunchedEffect keyed on confirming
                        // moves focus here when the step opens.
                        ReviewButton(
                            label = s.downloadsKeepThem,
                            icon = null,
                            onClick = { onConfirming(false) },
                            kind = ButtonKind.Quiet,
                            modifier = Modifier.focusRequester(keep),
                            large = tv,
                        )
                        // Resets confirming before calling onFree, so the panel is back in review
                        // mode whatever onFree does.
                        ReviewButton(
                            label = s.downloadsReviewConfirm(f.bytes(total)),
                            icon = null,
                            onClick = {
                                onConfirming(false)
                                onFree(picks)
                            },
                            kind = ButtonKind.Danger,
                            large = tv,
                        )
                    } else if (nothingToFree) {
                        // The only button, carrying the entry requester.
                        ReviewButton(s.commonClose, icon = null, onClick = onClose, kind = ButtonKind.Tonal, large = tv, modifier = Modifier.focusRequester(first))
                    } else {
                        // Unlike Keep in the confirm step, this closes the whole panel.
                        ReviewButton(
                            label = s.downloadsReviewKeep,
                            icon = null,
                            onClick = onClose,
                            kind = ButtonKind.Quiet,
                            large = tv,
                        )
                        // Disabled at zero bytes, and the click checks total again; a positive
                        // total opens the confirm step instead of freeing.
                        ReviewButton(
                            label = s.downloadsReviewConfirm(f.bytes(total)),
                            icon = null,
                            onClick = { if (total > 0) onConfirming(true) },
                            kind = ButtonKind.Danger,
                            enabled = total > 0,
                            large = tv,
                            modifier = Modifier.focusRequester(confirm),
                        )
                    }
                }
            }
        }
    }
}
