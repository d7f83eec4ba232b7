package com.telronix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.telronix.data.FreeUpReview
import com.telronix.i18n.L
import com.telronix.i18n.LocaleFormatter
import com.telronix.i18n.Messages
import com.telronix.i18n.Translator
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.LocalOnFloating

/**
 * The small size label under a free-up group's title: "2.3 GB", or "2.3 GB · <protected note>"
 * when the group holds something that will not be removed — still right there, so the number
 * never overstates what is about to go. Null when the group has no size worth showing.
 */
internal fun sectionSizeLabel(
    section: FreeUpReview.Section,
    f: LocaleFormatter,
    s: Messages,
): String? {
    // A zero or negative total shows no size. With protected items, listOfNotNull then leaves just
    // the note, and with neither the group gets no label.
    val total = if (section.totalBytes > 0L) f.bytes(section.totalBytes) else null
    return if (section.protectedCount > 0)
        listOfNotNull(total, s.downloadsReviewProtectedNote(section.protectedCount)).joinToString(" · ")
    else total
}

/**
 * The dialog frame around [FreeUpReviewPanel]: the panel on its surface card. Dismissing while
 * the confirmation step is open only steps back out of it; otherwise [onDismiss] is called.
 */
@Composable
fun FreeUpReviewDialog(
    sections: List<FreeUpReview.Section>,
    onFree: (FreeUpReview.Picks) -> Unit,
    onDismiss: () -> Unit,
    lowStorage: LowStorageOffer? = null,
) {
    // The confirmation flag lives here, not in the panel, so the dismiss request can step back out
    // of it.
    val confirming = remember { mutableStateOf(false) }
    // Back steps back: out of the "do this?" confirmation first, and only then out of the dialog.
    Dialog(
        onDismissRequest = {
            if (confirming.value) confirming.value = false else onDismiss()
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The platform default width is off, so this 24dp padding sets the gap to the window edge.
        Surface(shape = MaterialTheme.shapes.extraLarge, tonalElevation = 1.dp, modifier = Modifier.padding(24.dp)) {
            FreeUpReviewPanel(
                sections = sections,
                onFree = onFree,
                onDismiss = onDismiss,
                lowStorage = lowStorage,
                confirming = confirming.value,
                onConfirming = { confirming.value = it },
            )
        }
    }
}

/** The one-line result after freeing: how much was freed, plus how many items were skipped. */
fun freeUpResult(outcome: FreeUpReview.Outcome): String {
    // Nothing freed gets its own message rather than a zero byte count.
    val freed = if (outcome.freed > 0L)
        L.downloadsReviewFreed(Translator.messages.formatter.bytes(outcome.freed))
    else L.downloadsReviewFreedNone
    // With 1.2 GB freed and 3 skipped, the skipped message follows the freed one after ". ".
    return if (outcome.skipped > 0) freed + ". " + L.downloadsReviewSkipped(outcome.skipped) else freed
}

/**
 * Review list with a tick per group. Picks are kept here, and the confirmation step is driven by
 * the caller through confirming and onConfirming.
 */
@Composable
fun FreeUpReviewPanel(
    sections: List<FreeUpReview.Section>,
    onFree: (FreeUpReview.Picks) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    lowStorage: LowStorageOffer? = null,
    confirming: Boolean = false,
    onConfirming: (Boolean) -> Unit = {},
    startPicks: FreeUpReview.Picks? = null,
) {
    val s = LocalStrings.current
    val f = s.formatter
    val shown = remember(sections) { FreeUpReview.shown(sections) }
    // Not keyed on sections, so picks outlive a sections change; startPicks is read only on first
    // composition.
    var picks by remember { mutableStateOf(startPicks ?: FreeUpReview.initial(sections)) }
    var before by remember { mutableStateOf(sections) }
    // New sections arrived: carry the current picks over to them.
    if (before != sections) {
        // Without this carry, picks would still point at the old sections and the totals would be
        // wrong.
        picks = FreeUpReview.carry(picks, before, sections)
        before = sections
    }
    val total = FreeUpReview.bytes(picks, sections)
    val doomed = FreeUpReview.downloadsPicked(picks, sections)
    val nothing = FreeUpReview.nothingToFree(sections)
    val tv = !isTouch()
    val pad = if (tv) 28.dp else 24.dp
    // Exactly one of the switch, the first tickable checkbox or Cancel takes this requester,
    // because the three landing conditions exclude each other. requestFocus needs it attached.
    val first = remember { FocusRequester() }
    // This is -1 when no group can be ticked, which sends focus to Cancel.
    val firstGroup = shown.indexOfFirst { it.tickable }
    // Initial focus: the low-storage offer when it is off, else the first tickable group, else Cancel.
    val landOnLow = lowStorage != null && !lowStorage.on
    val landOnCancel = !landOnLow && firstGroup < 0
    val keep = remember { FocusRequester() }
    CompositionLocalProvider(LocalOnFloating provides true) {
        Column(modifier.padding(pad), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (confirming) {
                Text(s.downloadsReviewConfirm(doomed.size, f.bytes(total)))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.align(Alignment.End)) {
                    TextButton(onClick = { onConfirming(false) }, modifier = Modifier.focusRequester(keep)) {
                        Text(s.downloadsReviewKeep)
                    }
                    Button(onClick = { onFree(picks) }) { Text(s.downloadsReviewFree(f.bytes(total))) }
                }
                // This sits inside the branch, so it runs again each time the confirmation step
                // opens and lands on Keep, not Free.
                if (tv) LaunchedEffect(Unit) { keep.requestFocus() }
            } else {
                Text(s.downloadsReviewTitle, style = MaterialTheme.typography.titleLarge)
                if (lowStorage != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(s.downloadsReviewLowStorage, Modifier.weight(1f))
                        Switch(
                            checked = lowStorage.on,
                            onCheckedChange = { lowStorage.onToggle(it) },
                            modifier = if (landOnLow) Modifier.focusRequester(first) else Modifier,
                        )
                    }
                }
                if (nothing) Text(s.downloadsReviewNothing)
                shown.forEachIndexed { index, section ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // An untickable group still shows whether it is picked, but cannot be
                        // changed.
                        Checkbox(
                            checked = FreeUpReview.picked(picks, section),
                            onCheckedChange = { picks = FreeUpReview.toggle(picks, section) },
                            enabled = section.tickable,
                            modifier = if (!landOnLow && index == firstGroup) Modifier.focusRequester(first) else Modifier,
                        )
                        Column(Modifier.weight(1f)) {
                            Text(section.title)
                            sectionSizeLabel(section, f, s)?.let {
                                Text(it, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
                // Free stays disabled when there is nothing to free or the picks come to zero
                // bytes.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.align(Alignment.End)) {
                    TextButton(
                        onClick = onDismiss,
                        modifier = if (landOnCancel) Modifier.focusRequester(first) else Modifier,
                    ) { Text(s.cancel) }
                    // Removing downloads asks first; anything else is freed straight away.
                    Button(
                        onClick = { if (doomed.isEmpty()) onFree(picks) else onConfirming(true) },
                        enabled = !nothing && total > 0L,
                    ) { Text(s.downloadsReviewFree(f.bytes(total))) }
                }
                // This runs again on returning from confirmation, because the effect left
                // composition with this branch.
                if (tv) LaunchedEffect(Unit) { first.requestFocus() }
            }
        }
    }
}
