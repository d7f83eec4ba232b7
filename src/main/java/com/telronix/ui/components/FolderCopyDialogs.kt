package com.telronix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.FolderCopy
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone

/** Tallest the confirm and progress dialogs' scrolling body may grow. */
private val CONFIRM_BODY_MAX = 420.dp

/** Tallest the outcome dialog's line list may grow. */
private val RESULT_BODY_MAX = 320.dp

/**
 * Vertical room the dialog chrome (title, buttons, paddings) takes besides the body itself, taken
 * out of the available window height to size the body. Together with [DIALOG_BODY_MIN] this makes
 * the body shrink as the window gets shorter, unlike a plain `heightIn` cap.
 */
private val DIALOG_CHROME = 232.dp
/**
 * Floor for the body height, so a very short window still leaves room for a few lines. With a
 * 600dp window the body gets 600 − 232 = 368dp; with a 300dp window, 68dp is raised to 96dp.
 */
private val DIALOG_BODY_MIN = 96.dp

/**
 * The dialog body cap for the current window height: [cap] when the window height is unknown,
 * otherwise what is left after the chrome, kept between [DIALOG_BODY_MIN] and [cap].
 */
@Composable
private fun dialogBodyMax(cap: Dp): Dp {
    // The container size is in pixels, so it is converted through the current density before any
    // dp arithmetic.
    val windowHeight = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.height.toDp() }
    // A zero height would otherwise always coerce to the minimum and squeeze the body, so the full
    // cap is used until a real height is known.
    if (windowHeight <= 0.dp) return cap
    // Under the 420dp cap, windows taller than 652dp get the full cap and shorter ones lose the
    // body height one for one.
    return (windowHeight - DIALOG_CHROME).coerceIn(DIALOG_BODY_MIN, cap)
}

/**
 * "Save to folder" confirmation, offering a way to proceed depending on the [plan]:
 * - when everything fits: save the whole selection.
 * - otherwise: save just the part that fits, or — if not even one item fits — say so and offer
 *   no save button.
 */
@Composable
fun <T> FolderCopyConfirmDialog(
    plan: FolderCopy.Plan<T>,
    remove: Boolean,
    onRemove: (Boolean) -> Unit,
    onSave: (List<T>) -> Unit,
    onCancel: () -> Unit,
) {
    val s = LocalStrings.current
    // True even when the plan as a whole does not fit, which is what enables the partial save.
    val someFit = plan.fitting.isNotEmpty()
    val nothing = plan.items.isEmpty()
    val bodyMax = dialogBodyMax(CONFIRM_BODY_MAX)
    TmAlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            when {
                // Checked first so an empty plan never shows a save button, whatever `fits`
                // reports.
                nothing -> {}
                // When everything fits, the whole selection is passed on, not just `fitting`.
                plan.fits -> TextButton(onClick = { onSave(plan.items) }) {
                    Text(s.downloadsSaveToFolderStart)
                }
                // Only the fitting subset is saved, and the button label names how many items that
                // is.
                someFit -> TextButton(onClick = { onSave(plan.fitting) }) {
                    Text(s.downloadsSaveToFolderFitSome(plan.fitting.size))
                }
                else -> {}
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text(s.commonCancel) }
        },
        title = {
            Text(
                s.downloadsSaveToFolderConfirmTitle(plan.folder),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = bodyMax).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    if (nothing) s.downloadsSaveToFolderNone else plan.summary,
                    style = MaterialTheme.typography.bodyLarge,
                )
                if (!nothing) {
                    // Red when the selection doesn't fit.
                    Text(
                        plan.spaceLine,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (plan.fits) Tone.muted else Tone.danger,
                    )
                }
                // Explains the partial save only when the full selection is over the limit, so it
                // never repeats the plain summary.
                if (!nothing && !plan.fits) {
                    Text(
                        if (someFit) {
                            "${s.downloadsSaveToFolderFitSome(plan.fitting.size)}: " +
                                "${s.downloadsSaveToFolderConfirmSummary(
                                    plan.fitting.size,
                                    s.messages.formatter.bytes(plan.fittingBytes),
                                )}. ${s.downloadsSaveToFolderFitSomeDetail}"
                        } else {
                            // This is the case where the confirm slot holds no button.
                            s.downloadsSaveToFolderNoneFit
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Skipped lines are listed even for an empty plan, so the user can see why nothing
                // is left.
                for (line in plan.skippedLines) {
                    Text(line, style = MaterialTheme.typography.bodyMedium, color = Tone.muted)
                }
                // Offered whenever something will actually be saved.
                if (!nothing && (plan.fits || someFit)) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(MaterialTheme.shapes.small)
                            // The whole row toggles the box.
                            .toggleable(remove, role = Role.Checkbox, onValueChange = onRemove),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // With `onCheckedChange` null, the box takes no clicks of its own. The
                        // row's `toggleable` handles the tap and gives one checkbox node to
                        // accessibility. The 24dp height keeps the box level with the first text
                        // line under top alignment.
                        Checkbox(
                            checked = remove,
                            onCheckedChange = null,
                            modifier = Modifier.height(24.dp),
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(s.downloadsSaveToFolderRemove, style = MaterialTheme.typography.bodyMedium)
                            Text(
                                s.downloadsSaveToFolderRemoveDetail,
                                style = MaterialTheme.typography.bodySmall,
                                color = Tone.muted,
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Live progress while items are copied.
 *
 * Deliberately not dismissable by tapping outside: a stray tap shouldn't throw away a half-finished
 * copy. Cancelling is an explicit button instead.
 */
@Composable
fun FolderCopyProgressDialog(progress: FolderCopy.Progress, onCancel: () -> Unit, gallery: Boolean = false) {
    val s = LocalStrings.current
    // Uses the same cap as the confirm dialog, so the dialog keeps a steady size when one replaces
    // the other.
    val bodyMax = dialogBodyMax(CONFIRM_BODY_MAX)
    TmAlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = onCancel) { Text(s.commonCancel) }
        },
        title = {
            Text(if (gallery) s.downloadsSaveToGalleryTitle else s.downloadsSaveToFolderTitle)
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = bodyMax).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(progress.line, style = MaterialTheme.typography.bodyMedium)
                // Which item. Ellipsised because names are unbounded.
                Text(
                    progress.title,
                    style = MaterialTheme.typography.bodySmall,
                    color = Tone.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Whole-run progress, as a flat full-width bar.
                LinearProgressIndicator(
                    gapSize = 0.dp,
                    trackColor = Tone.surfaceHigh,
                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(CircleShape),
                    progress = { progress.overall },
                    // Draws no stop indicator at the trailing edge of the track.
                    drawStopIndicator = {},
                )
                // Within-file progress, shown only when there is a line for it.
                progress.bytesLine?.let { bytes ->
                    Text(bytes, style = MaterialTheme.typography.bodySmall, color = Tone.muted)
                }
            }
        },
    )
}

/**
 * Shown between confirming and the first [FolderCopyProgressDialog] frame, while the copy is being
 * prepared.
 *
 * It reads as indeterminate because there is no count yet, so there is no fraction to draw.
 */
@Composable
fun FolderCopyPreparingDialog(gallery: Boolean = false) {
    val s = LocalStrings.current
    // Without a `progress` lambda the bar runs indeterminate. The empty confirm slot leaves the
    // user nothing to press until this dialog is replaced.
    TmAlertDialog(
        // Not dismissable and nothing to press.
        onDismissRequest = {},
        confirmButton = {},
        title = {
            Text(if (gallery) s.downloadsSaveToGalleryTitle else s.downloadsSaveToFolderTitle)
        },
        text = {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(4.dp).clip(CircleShape),
                trackColor = Tone.surfaceHigh,
                gapSize = 0.dp,
            )
        },
    )
}

/** Outcome summary. */
@Composable
fun FolderCopyResultDialog(outcome: FolderCopy.Outcome, onClose: () -> Unit) {
    val s = LocalStrings.current
    val bodyMax = dialogBodyMax(RESULT_BODY_MAX)
    TmAlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) { Text(s.commonClose) }
        },
        title = { Text(outcome.headline) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = bodyMax).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // An empty list leaves only the headline and the close button.
                for (line in outcome.lines) {
                    Text(line, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
    )
}
