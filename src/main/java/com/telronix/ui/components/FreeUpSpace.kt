/*
 * Draws the storage overview card and the free-up review, each built from shared pill buttons and,
 * in the review, one checkbox row per group. StorageOverview shows the usage ring and headline,
 * and the caller opens the review through onFree up. FreeUpReviewDialog holds the confirming flag
 * so Back can step out of the confirmation before closing. FreeUpReviewPanel keeps the user's
 * picks, carries them over when new sections arrive, and asks to confirm only when downloads are
 * among the picks. On non-touch devices the code requests initial focus and paints focus
 * highlights. Elsewhere it relies on the default indication.
 */
package com.telronix.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.triStateToggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telronix.data.FreeUpReview
import com.telronix.data.StorageChart
import com.telronix.i18n.L
import com.telronix.i18n.LocaleFormatter
import com.telronix.i18n.Messages
import com.telronix.i18n.Translator
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.LocalOnFloating
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

// Tabular figures, so digits keep the same width as the numbers change.
private val Tabular = TextStyle(fontFeatureSettings = "tnum")

/**
 * The storage overview card: a device-usage ring, the usage headline, and the full-width
 * "Free up space" action.
 *
 * The numbers here are tabular (`Tabular`), so their width stays steady as the figures change.
 */
@Composable
fun StorageOverview(
    figures: StorageChart.Figures,
    measured: Boolean,
    nothingToFree: Boolean,
    onFreeUp: () -> Unit,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    result: String? = null,
    large: Boolean = !isTouch(),
    focus: FocusRequester? = null,
) {
    // The strings come from the composition local, so this card recomposes with the active locale;
    // f formats byte counts for it.
    val s = LocalStrings.current
    val f = s.formatter
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(if (large) 16.dp else 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The ring is drawn even before measurement finishes; measured tells it whether the
            // figures are real yet.
            StorageRing(figures, measured, if (large) 76.dp else 64.dp)
            Spacer(Modifier.width(if (large) 20.dp else 16.dp))
            // The weight makes the text column take whatever width the ring and spacer leave, so
            // long headlines wrap or ellipsize instead of pushing the ring off.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                // Until measured is true, the headline shows the measuring message, not a byte
                // count that could still be zero.
                Text(
                    text = if (measured) s.downloadsOverviewUsing(f.bytes(figures.app)) else s.storageMeasuring,
                    color = Tone.text,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = (if (large) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium).merge(Tabular),
                )
                // The free-of-total line needs a known device size; with deviceTotal 0 it would
                // read as free of 0 bytes, so it is skipped.
                if (measured && figures.deviceTotal > 0L) {
                    Text(
                        text = s.downloadsStorageFree(f.bytes(figures.deviceFree), f.bytes(figures.deviceTotal)),
                        color = Tone.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = (if (large) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium).merge(Tabular),
                    )
                }
            }
        }

        // While busy the button is disabled but keeps full opacity, because ReviewButton only dims
        // when disabled and not busy, and it shows a spinner in place of the icon.
        ReviewButton(
            label = if (busy) s.downloadsReviewFreeing else s.downloadsFreeUpSpace,
            icon = TmIcons.delete,
            onClick = onFreeUp,
            kind = ButtonKind.Primary,
            modifier = Modifier.fillMaxWidth().then(if (focus != null) Modifier.focusRequester(focus) else Modifier),
            enabled = !busy,
            busy = busy,
            large = large,
        )

        // One status line: what the last free-up did, or that there is nothing to free. Hidden while busy.
        val status = when {
            // Busy wins, so a stale result or nothing note never sits under a running free-up.
            busy -> null
            // A result from the last run is shown even when nothingToFree is now true. For
            // example, after freeing everything, the freed line stays rather than switching to the
            // nothing note.
            result != null -> result
            // The nothing note needs measured as well, so it does not flash while figures are
            // still unknown.
            measured && nothingToFree -> s.downloadsOverviewNothing
            else -> null
        }
        // A null status leaves no empty Text, so the column's spacing does not add a blank gap.
        status?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
                color = Tone.muted,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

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
    // Zero or negative totals give no size text, so an empty group shows no "0 B".
    val total = if (section.totalBytes > 0L) f.bytes(section.totalBytes) else null
    // With a total of 0 and 3 protected items, listOfNotNull drops the null size and the label is
    // only the protected note. With neither, the result is null.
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
    // The flag lives here, not in the panel, so the dialog's dismiss handler can read it and step
    // back instead of closing.
    val confirming = remember { mutableStateOf(false) }
    // Back steps back: out of the "do this?" confirmation first, and only then out of the dialog.
    Dialog(
        onDismissRequest = {
            if (confirming.value) confirming.value = false else onDismiss()
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The platform default width is turned off, so this padding is what keeps the card clear
        // of the screen edges.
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
    // It reads strings through L and Translator rather than LocalStrings, so it can be called
    // outside composition, for example from the code that runs the free-up.
    val freed = if (outcome.freed > 0L)
        L.downloadsReviewFreed(Translator.messages.formatter.bytes(outcome.freed))
    else L.downloadsReviewFreedNone
    // Two skipped items give the freed sentence, then ". ", then the skipped sentence. With none
    // skipped, only the freed sentence is returned.
    return if (outcome.skipped > 0) freed + ". " + L.downloadsReviewSkipped(outcome.skipped) else freed
}

/**
 * Lists the groups with checkboxes, an optional low-storage switch, and Cancel and Free buttons,
 * then swaps to a Keep or Free confirmation when confirming is true. Picks are local state, while
 * the confirming flag is owned by the caller through onConfirming. Free is sent straight to onFree
 * when no downloads are picked, and otherwise only after the confirmation.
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
    // Recomputed only when sections changes. Indexes below refer to this shown list, not to
    // sections.
    val shown = remember(sections) { FreeUpReview.shown(sections) }
    // The remember has no key, so picks survive new sections; the block below maps them onto the
    // new list instead of resetting them.
    var picks by remember { mutableStateOf(startPicks ?: FreeUpReview.initial(sections)) }
    var before by remember { mutableStateOf(sections) }
    // New sections arrived: carry the current picks over to them.
    if (before != sections) {
        picks = FreeUpReview.carry(picks, before, sections)
        before = sections
    }
    // The byte total follows the current picks, so both Free labels and the button's enabled state
    // update on every toggle.
    val total = FreeUpReview.bytes(picks, sections)
    // Whether confirmation is needed depends on this list being empty, and its size is the count
    // in the confirmation text.
    val doomed = FreeUpReview.downloadsPicked(picks, sections)
    val nothing = FreeUpReview.nothingToFree(sections)
    val tv = !isTouch()
    val pad = if (tv) 28.dp else 24.dp
    // Exactly one control gets this requester: the switch when landOnLow, else the first tickable
    // group's checkbox, else Cancel. This keeps requestFocus from having no target.
    val first = remember { FocusRequester() }
    // This is -1 when no group is tickable, which is what sends initial focus to Cancel.
    val firstGroup = shown.indexOfFirst { it.tickable }
    // Initial focus: the low-storage offer when it is off, else the first tickable group, else Cancel.
    val landOnLow = lowStorage != null && !lowStorage.on
    val landOnCancel = !landOnLow && firstGroup < 0
    // The confirmation's Keep button gets its own requester, because first is attached to a
    // control that is not composed in that branch.
    val keep = remember { FocusRequester() }
    // Everything inside the panel is composed with LocalOnFloating set to true.
    CompositionLocalProvider(LocalOnFloating provides true) {
        Column(modifier.padding(pad), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The confirmation replaces the whole list, so picks cannot change while the user is
            // being asked.
            if (confirming) {
                // The count and size come from doomed and total computed above, so the question
                // matches what Free will remove.
                Text(s.downloadsReviewConfirm(doomed.size, f.bytes(total)))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.align(Alignment.End)) {
                    TextButton(onClick = { onConfirming(false) }, modifier = Modifier.focusRequester(keep)) {
                        Text(s.downloadsReviewKeep)
                    }
                    // The current picks go out as they are; clearing the confirmation afterwards
                    // is left to the caller.
                    Button(onClick = { onFree(picks) }) { Text(s.downloadsReviewFree(f.bytes(total))) }
                }
                // Keyed on Unit, the effect runs each time this branch enters composition. On
                // non-touch devices focus lands on Keep, not Free.
                if (tv) LaunchedEffect(Unit) { keep.requestFocus() }
            } else {
                Text(s.downloadsReviewTitle, style = MaterialTheme.typography.titleLarge)
                if (lowStorage != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(s.downloadsReviewLowStorage, Modifier.weight(1f))
                        // Turning the switch off is ignored; only a change to on calls onTurnOn,
                        // and its checked state comes back through lowStorage.on.
                        Switch(
                            checked = lowStorage.on,
                            onCheckedChange = { if (it) lowStorage.onTurnOn() },
                            modifier = if (landOnLow) Modifier.focusRequester(first) else Modifier,
                        )
                    }
                }
                // The nothing message is shown above any groups that still appear, and the Free
                // button below stays disabled.
                if (nothing) Text(s.downloadsReviewNothing)
                shown.forEachIndexed { index, section ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Groups that are not tickable are still listed with their checked state,
                        // but cannot be changed.
                        Checkbox(
                            checked = FreeUpReview.picked(picks, section),
                            onCheckedChange = { picks = FreeUpReview.toggle(picks, section) },
                            enabled = section.tickable,
                            modifier = if (!landOnLow && index == firstGroup) Modifier.focusRequester(first) else Modifier,
                        )
                        // The weight gives the title and size label the row's remaining width
                        // beside the checkbox.
                        Column(Modifier.weight(1f)) {
                            Text(section.title)
                            // Groups with no size and no protected items get no second line.
                            sectionSizeLabel(section, f, s)?.let {
                                Text(it, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
                // Aligned to the end of the column, so Cancel and Free sit at the trailing edge.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.align(Alignment.End)) {
                    TextButton(
                        onClick = onDismiss,
                        modifier = if (landOnCancel) Modifier.focusRequester(first) else Modifier,
                    ) { Text(s.commonCancel) }
                    // Removing downloads asks first; anything else is freed straight away.
                    Button(
                        onClick = { if (doomed.isEmpty()) onFree(picks) else onConfirming(true) },
                        enabled = !nothing && total > 0L,
                    ) { Text(s.downloadsReviewFree(f.bytes(total))) }
                }
                // Because this branch leaves composition while confirming, coming back from the
                // confirmation runs the effect again and refocuses the first control.
                if (tv) LaunchedEffect(Unit) { first.requestFocus() }
            }
        }
    }
}

// A row with a tri-state checkbox, a focus ring and caller-supplied content.
@Composable
private fun TickLine(
    state: ToggleableState,
    enabled: Boolean,
    onToggle: () -> Unit,
    pad: Dp,
    focus: FocusRequester? = null,
    indent: Dp = 0.dp,
    top: Dp = 0.dp,
    content: @Composable RowScope.(lit: Boolean) -> Unit,
) {
    // One interaction source serves both the toggle and the focus-visible state, so the ring and
    // fill follow the same focus the toggle receives.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusVisibleAsState()
    val tv = !isTouch()
    // The fill only appears on non-touch devices; on touch, focus shows only through the ring.
    val lit = tv && focused
    val shape = RoundedCornerShape(Corner.medium)
    // The tick is called before onToggle with true when the row is Off or Indeterminate, so both
    // of those count as turning on.
    val tick = rememberToggleTick()
    // Fades the highlight fill in and out.
    val fill by animateColorAsState((if (lit) Tone.focusFill else Color.Transparent), tween(140), label = "reviewLine")
    // The outer padding is pad minus 8, and the inner padding adds 8 back. With pad 24 the
    // checkbox starts 24dp in, while the highlight reaches 8dp further out.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = pad - 8.dp + indent, top = top, end = pad - 8.dp)
            .clip(shape)
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .focusRing(focused, shape)
            .background(fill)
            .triStateToggleable(
                state = state,
                interactionSource = source,
                indication = LocalIndication.current,
                enabled = enabled,
                role = Role.Checkbox,
                onClick = { tick(state != ToggleableState.On); onToggle() },
            ).alpha(if (enabled) 1f else 0.7f)
            .padding(horizontal = 8.dp, vertical = if (tv) 8.dp else 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox has no click handler of its own, so the whole row is the single toggle
        // target, and a tap on the box is not handled twice.
        TriStateCheckbox(state, onClick = null, enabled = enabled)
        Spacer(Modifier.width(8.dp))
        // The content gets lit so its text can change color against the focus fill.
        content(lit)
    }
}

/**
 * A pill button with an explicit focus ring. On non-touch devices the button inverts to a
 * solid fill when focused.
 */
@Composable
fun ReviewButton(
    label: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    kind: ButtonKind,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    large: Boolean = false,
) {
    // The source is passed to clickable, so focus collected from it reflects this button's own
    // focus.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusVisibleAsState()
    // The danger button only turns to a solid red fill once focus lands on it.
    val background by animateColorAsState(
        targetValue = when {
            // A focused danger button turns red on every device, touch included. The checks run in
            // order, so this one comes before the non-touch focus fill.
            focused && kind == ButtonKind.Danger -> Tone.danger
            // Focus changes other buttons only on non-touch devices; on touch a focused Primary
            // keeps its accent fill.
            focused && !isTouch() -> Tone.focusFill
            // Unfocused Danger and any other kind fall through to the raised surface color.
            kind == ButtonKind.Primary -> Tone.accent
            else -> Tone.surfaceHigh
        },
        animationSpec = tween(140),
        label = "reviewButton",
    )
    // These branches match the background choice one for one, so the text and icon color always
    // suits the fill beneath.
    val foreground = when {
        focused && kind == ButtonKind.Danger -> Color.White
        focused && !isTouch() -> Tone.onFocusFill
        kind == ButtonKind.Primary -> Tone.onAccent
        // An unfocused danger button shows its danger color only in the text and icon, on the
        // surface fill, with an outline added below.
        kind == ButtonKind.Danger -> Tone.danger
        else -> Tone.text
    }

    // Clip comes before background so the fill takes the pill shape; the ring is added before it
    // too.
    Row(
        modifier = modifier
            .heightIn(min = if (large) 48.dp else 44.dp)
            .clip(CircleShape)
            // The focused danger button is already filled red, so it gets no ring.
            .focusRing(focused && kind != ButtonKind.Danger, CircleShape)
            .background(background)
            .then(
                if (kind != ButtonKind.Primary && !focused) {
                    // The outline is dropped when focused, because the focus fill or ring then
                    // marks the edge. Primary buttons never get one, since the accent fill already
                    // shows their shape.
                    Modifier.border(1.dp, Tone.outline, CircleShape)
                } else {
                    // Neither a Primary button nor a focused button gets an outline.
                    Modifier
                }
            )
            .clickable(
                interactionSource = interaction,
                // The current LocalIndication is passed explicitly.
                indication = LocalIndication.current,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .alpha(if (!enabled && !busy) 0.45f else 1f)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While busy, a spinner takes the place of the icon.
        if (busy) {
            // The spinner uses the same color as the label so it stays visible on each fill.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = foreground,
            )
        } else if (icon != null) {
            // The icon is decorative; the label below gives the button its accessible name.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = foreground,
            )
        }
        // Up to two centered lines let longer translations wrap before ellipsizing.
        Text(
            text = label,
            color = foreground,
            fontWeight = FontWeight.SemiBold,
            style = if (large) MaterialTheme.typography.titleMedium
            else MaterialTheme.typography.labelLarge,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}
