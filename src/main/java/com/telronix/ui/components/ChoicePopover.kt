package com.telronix.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.floatingBorder
import com.telronix.ui.theme.Tone
import kotlin.math.roundToInt

/**
 * A self-positioning picker card shown over the screen. The wash behind it is
 * a dismiss target.
 */

private val POPOVER_MIN = 200.dp
private val POPOVER_MAX = 280.dp
private val POPOVER_SHAPE = RoundedCornerShape(20.dp)
private val ROW_HEIGHT = 44.dp
private val ROW_SHAPE = RoundedCornerShape(14.dp)

/** The anchor a popover positions itself against, kept across recompositions. */
@Composable
fun rememberPopoverAnchor(): PopoverAnchor = remember { PopoverAnchor() }

/**
 * Grouped picker — one heading per group. Empty groups are skipped, so a group
 * with no choices shows no dangling heading.
 */
@Composable
fun GroupedChoicePopover(
    open: Boolean,
    anchor: PopoverAnchor,
    groups: List<ChoiceGroup>,
    onDismiss: () -> Unit,
) {
    PopoverCard(open, anchor, onDismiss) {
        // Empty groups are filtered out before indexing, so index 0 is always the first visible
        // group and gets the tighter top padding.
        groups.filter { it.choices.isNotEmpty() }.forEachIndexed { i, group ->
            PopoverHeading(group.title, top = if (i == 0) 8.dp else 14.dp)
            group.choices.forEach { choice ->
                ChoiceRow(
                    label = choice.label,
                    icon = choice.icon,
                    chosen = choice.chosen,
                    onClick = choice.onPick,
                )
            }
        }
    }
}

@Composable
fun <T> ChoicePopover(
    open: Boolean,
    anchor: PopoverAnchor,
    choices: List<PopoverChoice<T>>,
    selected: T,
    onPick: (T) -> Unit,
    onDismiss: () -> Unit,
    /** Heading over the choices; null for none. */
    title: String? = null,
) {
    PopoverCard(open, anchor, onDismiss) {
        if (title != null) PopoverHeading(title)
        // A row is chosen when its value equals `selected` under ==, so several rows with equal
        // values all show as chosen.
        choices.forEach { c ->
            ChoiceRow(c.label, c.icon, chosen = c.value == selected) { onPick(c.value) }
        }
    }
}

/** A section heading inside a [PopoverCard] — deliberately quiet. */
@Composable
private fun PopoverHeading(title: String, top: androidx.compose.ui.unit.Dp = 8.dp) {
    Text(
        title,
        style = MaterialTheme.typography.labelMedium,
        color = Tone.muted,
        modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = top, bottom = 4.dp),
    )
}

@Composable
private fun PopoverCard(open: Boolean, anchor: PopoverAnchor, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val reduce = rememberLessMotion()
    // While open, back closes the popover instead of going to the previous screen.
    BackHandler(open, onDismiss)

    // Full-size dismiss wash: a tap outside the card closes the popover.
    AnimatedVisibility(
        visible = open,
        enter = fadeIn(Motion.standard(Motion.Fast)),
        exit = fadeOut(Motion.standard(Motion.Fast)),
    ) {
        val wash = remember { MutableInteractionSource() }
        Box(
            Modifier
                .fillMaxSize()
                .background(FloatingTone.scrim)
                .clickable(interactionSource = wash, indication = null, onClick = onDismiss),
        )
    }

    // Where this full-size box sits in the window, so the anchor's window
    // bounds can be brought into its space.
    var here by remember { mutableStateOf<LayoutCoordinates?>(null) }
    Box(Modifier.fillMaxSize().onGloballyPositioned { here = it }) {
        // The origin is shared from the layout step to the transition that
        // reveals the card.
        var revealOrigin by remember { mutableStateOf(TransformOrigin(0.5f, 1f)) }
        AnimatedVisibility(
            visible = open,
            enter = if (reduce) fadeIn(Motion.standard(0)) else fadeIn(Motion.standard(Motion.Fast)) + scaleIn(
                initialScale = 0.85f,
                transformOrigin = revealOrigin,
                animationSpec = Motion.standard(Motion.Normal),
            ),
            exit = if (reduce) fadeOut(Motion.standard(0)) else fadeOut(Motion.standard(Motion.Fast)) + scaleOut(
                targetScale = 0.9f,
                animationSpec = Motion.standard(Motion.Fast),
                transformOrigin = revealOrigin,
            ),
            // AnimatedVisibility rather than conditional inline content: the
            // exit keeps playing after `open` flips false.
            modifier = Modifier.layout { measurable, constraints ->
                // Cap at the room less a screen margin, so a tall card scrolls
                // instead of reaching the edges.
                val pad = 12.dp.roundToPx()
                val gap = 8.dp.roundToPx()
                // With an unbounded height there is no room to subtract a margin from, so the
                // bound passes through unchanged.
                val cap = if (constraints.hasBoundedHeight) {
                    (constraints.maxHeight - pad * 2).coerceAtLeast(0)
                } else constraints.maxHeight
                val card = measurable.measure(
                    constraints.copy(minWidth = 0, minHeight = 0, maxHeight = cap),
                )
                val window = here?.positionInWindow() ?: Offset.Zero
                // The anchor's bounds are in window coordinates. Subtracting this box's window
                // position puts them in the box's own space. Before the first positioning pass
                // `here` is null, and the box is taken to sit at the window origin.
                val anchorInBox = anchor.bounds?.translate(-window.x, -window.y)
                val room = constraints.maxWidth to constraints.maxHeight
                val spot = popoverSpot(anchorInBox, card.width to card.height, room, pad, gap)
                // This is written during layout and read by the enter and exit specs above, so the
                // reveal grows from wherever the card was last placed.
                revealOrigin = spot.origin

                // The layout claims the full box so the spot offsets, which are in room space,
                // land where they were computed.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    card.place(spot.offset)
                }
            },
        ) {
            val cardSource = remember { MutableInteractionSource() }
            // The shape carries through to the shadow and the clip, so the
            // corners read as one object.
            Column(
                Modifier
                    // widthIn: the card sizes to its longest row within the bounds.
                    .widthIn(POPOVER_MIN, POPOVER_MAX)
                    .shadow(8.dp, POPOVER_SHAPE)
                    .clip(POPOVER_SHAPE)
                    .background(FloatingTone.dialog)
                    .border(floatingBorder(), POPOVER_SHAPE)
                    // Taps inside the card end here; without this they fall
                    // through to the dismiss wash and close the popover.
                    .clickable(interactionSource = cardSource, indication = null) {}
                    .verticalScroll(rememberScrollState())
                    .padding(4.dp),
                content = content,
            )
        }
    }
}

@Composable
fun ChoiceRow(
    label: String,
    icon: ImageVector?,
    chosen: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The row is made selectable with a press ripple and a button role. The
    // press source is shared so the icon can answer the press.
    val source = remember { MutableInteractionSource() }
    val tick = rememberStepTick()
    val background by animateColorAsState(
        if (chosen) Tone.accent.copy(alpha = 0.14f) else Color.Transparent,
        Motion.standard(Motion.Fast), label = "choiceBack",
    )
    // One tint moves, not two that happen to land on the same frame.
    val ink by animateColorAsState(
        if (chosen) Tone.accent else Tone.text,
        Motion.standard(Motion.Fast), label = "choiceInk",
    )
    // The tick plays only on a change of choice. Tapping the row that is already chosen still
    // calls onClick.
    val handleClick = {
        if (!chosen) tick()
        onClick()
    }
    Row(
        modifier
            .fillMaxWidth()
            .height(ROW_HEIGHT)
            .clip(ROW_SHAPE)
            .background(background)
            .selectable(
                selected = chosen,
                interactionSource = source,
                indication = ripple(),
                role = Role.Button,
                onClick = handleClick,
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = ink,
                modifier = Modifier.size(20.dp).pressScale(source))
        }
        Text(
            label,
            color = ink,
            style = MaterialTheme.typography.bodyMedium,
            // Labels ellipsise rather than wrapping: a choice must stay one
            // line so every row in the card is the same height.
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The check mark fades and scales in, and fades out.
        AnimatedVisibility(
            visible = chosen,
            enter = fadeIn(Motion.standard(Motion.Fast)) + scaleIn(Motion.standard(Motion.Fast), initialScale = 0.6f),
            exit = fadeOut(Motion.standard(Motion.Fast)),
        ) {
            choiceCheckMark()
        }
    }
}

/**
 * Pure placement: centre the card on the button horizontally, keep a margin
 * from the screen edges, and place it above the button, or below when there is
 * no room above. The transform origin follows the button so the card grows out
 * of it.
 *
 * [card] and [room] are (width, height).
 */
fun popoverSpot(button: Rect?, card: Pair<Int, Int>, room: Pair<Int, Int>, margin: Int, gap: Int): PopoverSpot {
    val (cardW, cardH) = card
    val (roomW, roomH) = room
    if (button == null) {
        // No button bounds: centre the card at the bottom of the room.
        return PopoverSpot(
            IntOffset((roomW - cardW) / 2, (roomH - cardH - margin).coerceAtLeast(0)),
            TransformOrigin(0.5f, 1f),
        )
    }
    // Centre the card on the button, then clamp it so each side stays at least margin from the
    // room's edge. If the card is wider than the room less both margins, the upper bound falls
    // below margin and is raised to it, so the card pins to the left margin. Example: roomW 400,
    // cardW 240, margin 12, button centre 380 gives 380 - 120 = 260, clamped to 148.
    val left = (button.center.x - cardW / 2f).roundToInt().coerceIn(margin, (roomW - cardW - margin).coerceAtLeast(margin))
    // Top edge if the card sits above the button with gap between them. It may be negative, and
    // any value below margin sends the card below the button.
    val above = (button.top - gap - cardH).roundToInt()
    // Below the button, the card is pulled up so its bottom keeps margin from the room's bottom
    // edge, but its top never goes past 0.
    val top = if (above >= margin) above
        else (button.bottom + gap).roundToInt().coerceAtMost((roomH - cardH - margin).coerceAtLeast(0))
    // The pivot is where the button's centre falls across the card, so the scale grows out of the
    // button. In the example above, (380 - 148) / 240 is about 0.97. A zero width would divide by
    // zero, so it falls back to the middle.
    val pivotX = if (cardW == 0) 0.5f else ((button.center.x - left) / cardW).coerceIn(0f, 1f)
    // The vertical pivot is the card's bottom edge when it sits above the button and its top edge
    // when below, so it always grows from the side facing the button.
    return PopoverSpot(IntOffset(left, top), TransformOrigin(pivotX, if (above >= margin) 1f else 0f))
}
