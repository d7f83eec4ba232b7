package com.telronix.ui.browse

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.isTouch
import com.telronix.ui.components.pressScale
import com.telronix.ui.components.rememberShimmer
import com.telronix.ui.components.rememberToggleTick
import com.telronix.ui.components.SwapIcon
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.danger

/**
 * The power-row action: a round icon with a caption below it on touch
 * devices, a pill-shaped row with icon and label on the TV.
 * [focusRequester], when given, is attached to the button unless it is
 * ghosted.
 *
 * A [ghost]ed action keeps its slot but becomes inert: it fades out, is
 * hidden from accessibility and does not click.
 */
@Composable
fun RoundAction(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    destructive: Boolean = false,
    detail: String? = null,
    focusRequester: FocusRequester? = null,
    /* Caption shown under the round button; defaults to [label]. */
    short: String = label,
    /**
     * Non-null makes this a state button: a click plays the toggle tick
     * for this value before running the action.
     */
    toggles: Boolean? = null,
    /**
     * Non-null draws a download ring around the round button.
     */
    progress: Float? = null,
    ghost: Boolean = false,
    /**
     * With [ghost] on, the button is covered by a shimmering skeleton
     * while its state is loading.
     */
    waiting: Boolean = false,
    enabled: Boolean = true,
) {
    if (ghost && waiting) {
        // The ghosted button still renders beneath the shimmer.
        Box(modifier, contentAlignment = Alignment.TopStart) {
            // Recursion stops here: the inner call leaves waiting false, and gets no modifier,
            // focus requester or detail, so it only holds the ghost's slot size under the
            // skeleton.
            RoundAction(label, icon, onClick, short = short, ghost = true)
            val shimmer = rememberShimmer()
            // On touch the 48dp circle with 4dp top padding lines up with the round button inside
            // the column's 4dp vertical padding. On TV the skeleton covers the whole pill instead.
            if (isTouch()) SkeletonBox(
                shimmer,
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 4.dp)
                    .size(48.dp),
                CircleShape,
            )
            else SkeletonBox(shimmer, Modifier.matchParentSize(), CircleShape)
        }
        return
    }
    val tv = !isTouch()
    val source = remember { MutableInteractionSource() }
    // Focus only counts while it is visible, so touch input leaves no highlight.
    val focused by source.collectIsFocusVisibleAsState()
    // Fades a ghosted button out.
    val shown by animateFloatAsState(
        targetValue = if (ghost) 0f else 1f,
        animationSpec = Motion.standard(),
        label = "roundActionShown",
    )
    // Alpha is applied in a layer rather than by removing the button, so a ghost keeps its size
    // and siblings do not shift while it fades.
    val presence = modifier.graphicsLayer { alpha = shown }.then(
        if (ghost) Modifier.clearAndSetSemantics { } else Modifier,
    )
    // A ghost is never handed the requester, so requesting focus cannot land on an invisible,
    // inert button.
    val focusMark = if (focusRequester != null && !ghost) {
        Modifier.focusRequester(focusRequester)
    } else {
        Modifier
    }
    // Clicks stay enabled for any non-ghost so a disabled button remains focusable. Only the
    // handler becomes a no-op.
    val tap: () -> Unit = if (enabled) onClick else ({})
    // Surface-level disable: a control stays focusable but announces unavailable.
    val gate = if (enabled) Modifier else Modifier.semantics(mergeDescendants = false) { disabled() }
    if (tv) {
        // Focus is checked first, so a focused disabled or destructive pill still reads in the
        // on-focus colour. Destructive colouring applies only when enabled.
        val toneC = when {
            focused -> Tone.onFocusFill
            !enabled -> Tone.muted
            destructive -> Tone.danger
            else -> Tone.text
        }
        // A focused destructive pill fills with the danger colour, not the usual focus fill.
        val fill = when {
            focused && destructive -> danger
            focused -> Tone.focusFill
            else -> Tone.surfaceHigh
        }
        // With no indication, focus on TV shows only through the fill and text colours chosen
        // above.
        Row(
            modifier = presence.then(focusMark)
                .heightIn(min = 48.dp)
                .clip(CircleShape)
                .background(fill)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = !ghost,
                    onClick = tap,
                )
                .then(gate)
                .padding(start = 16.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The label text beside the icon carries the meaning, so the icon adds no description
            // of its own.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = toneC,
            )
            Text(
                text = label,
                color = toneC,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        return
    }
    // Disabled wins over destructive, so a disabled destructive action reads as muted.
    val color = when {
        !enabled -> Tone.muted
        destructive -> Tone.danger
        else -> Tone.text
    }
    val tick = rememberToggleTick()
    Column(
        modifier = presence
            .then(focusMark)
            .width(RoundActionWidth)
            .clip(RoundedCornerShape(Corner.medium))
            .clickable(
                interactionSource = source,
                // Indication follows the disabled switch: a disabled role
                // should not flash.
                indication = if (enabled) LocalIndication.current else null,
                enabled = !ghost,
                onClick = {
                    if (enabled) {
                        // The tick plays before the action runs.
                        toggles?.let(tick)
                        onClick()
                    }
                },
            )
            .then(
                // Announces the label and, when given, the detail as its state.
                if (ghost) Modifier else Modifier.semantics {
                    // A null detail sets no state description, so only the label is announced.
                    contentDescription = label
                    if (detail != null) stateDescription = detail
                },
            )
            .then(gate)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The ring comes before the clip, so the circle clip does not cut it. Press scaling comes
        // earlier still and also shrinks the ring.
        Box(
            modifier = Modifier
                .size(48.dp)
                .pressScale(source)
                .downloadRing(progress)
                .clip(CircleShape)
                .background(
                    when {
                        focused -> Tone.focusFill
                        else -> Tone.surfaceHigh
                    },
                )
                .border(
                    1.dp,
                    // Focus wears the fill instead of the outline.
                    when {
                        focused -> Color.Transparent
                        else -> Tone.outline
                    },
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            SwapIcon(
                icon,
                if (focused) Tone.onFocusFill else color,
                22.dp,
            )
        }
        // Captions are sized against the shared width rather than their own, so sibling buttons
        // use matching styles.
        val fit = fitLongestWord(
            short, MaterialTheme.typography.labelSmall, RoundActionWidth,
        )
        // Long captions wrap to at most three lines before the ellipsis.
        Text(
            text = short,
            style = fit,
            color = color,
            textAlign = TextAlign.Center,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Shared width of the touch round actions; [fitLongestWord] sizes every
 *  caption against it so sibling buttons match. */
private val RoundActionWidth = 60.dp
