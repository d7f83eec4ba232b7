package com.telronix.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.DeviceForm
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.floatingBorder

/**
 * Sizes for the floating controls drawn over a scrollable surface, and the
 * clearance a list has to keep so its last row can scroll clear of them.
 */
object FloatingChrome {
    val button = 44.dp

    /** Icon inside [button]. */
    val buttonIcon = 22.dp

    val pageButton = 48.dp

    /** Icon inside [pageButton]. */
    val pageButtonIcon = 24.dp

    val bar = 56.dp

    val compactBar = 52.dp

    val labelledBar = 60.dp

    val icon = 48.dp

    val labelledIcon = 52.dp

    /**
     * Clearance is margin + bar + Gap: 12 + 56 + 8 = 76 dp by default, 72 compact, 80 labelled.
     */
    val margin = 12.dp

    val gap = 8.dp

    val inset = 12.dp

    val shadow = 8.dp

    /**
     * Room a scrollable surface has to keep under its last row so the row can
     * clear a floating bar: the margin, the bar's height and the gap.
     *
     * [compact] sizes against [compactBar] and takes precedence over
     * [labelled], which sizes against [labelledBar].
     */
    fun clearance(compact: Boolean, labelled: Boolean = false) =
        margin + (if (compact) compactBar else if (labelled) labelledBar else bar) + gap
}

/** Window heights below this count as compact in [rememberCompactChrome]. */
private val COMPACT_BELOW = 480.dp

/**
 * Whether this device uses the floating chrome: only phones do.
 */
@Composable
fun usesFloatingChrome(): Boolean = deviceForm() == DeviceForm.Phone

/**
 * A round floating button that carries only an icon, with its label in a tooltip shown
 * below it.
 *
 * [active] makes it a toggle that is on: a filled [Tone.hero] circle with [Tone.onHero] ink.
 */
@Composable
fun FloatingRoundButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shortcut: String? = null,
    size: Dp = FloatingChrome.button,
    iconSize: Dp = FloatingChrome.buttonIcon,
    active: Boolean = false,
) {
    // Shared by pressScale and clickable so a press scales the circle and shows the ripple
    // together.
    val interaction = remember { MutableInteractionSource() }
    val fill by animateColorAsState(
        if (active) Tone.hero else FloatingTone.menu,
        label = "roundFill",
    )
    val ink by animateColorAsState(if (active) Tone.onHero else Tone.text, label = "roundTint")
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        IconTip(label = label, shortcut = shortcut, side = TipSide.Below) {
            // The name and, when on, the selected state for screen readers.
            val semantics = remember<SemanticsPropertyReceiver.() -> Unit>(label, active) {
                {
                    contentDescription = label
                    if (active) selected = true
                }
            }
            // Order matters: pressScale sits before size so the whole circle scales, shadow sits
            // before clip so the shadow is not cut off, and clickable follows clip so the ripple
            // stays inside the circle.
            Box(
                modifier = Modifier
                    .pressScale(interaction)
                    .size(size)
                    .shadow(FloatingChrome.shadow, CircleShape)
                    .clip(CircleShape)
                    .background(fill)
                    .border(floatingBorder(), CircleShape)
                    .clickable(
                        interactionSource = interaction,
                        indication = ripple(),
                        role = Role.Button,
                        onClick = onClick,
                    )
                    .semantics(properties = semantics),
                contentAlignment = Alignment.Center,
            ) {
                // decorative: the tooltip and semantics carry the name.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = ink,
                )
            }
        }
    }
}

/**
 * A floating round button at the top start edge, kept clear of the status bar and the side
 * insets.
 */
@Composable
fun FloatingBackButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = FloatingChrome.button,
    iconSize: Dp = FloatingChrome.buttonIcon,
) {
    // Only the top and side insets are added, so a bottom inset never pushes the button down; the
    // extra padding comes on top of them.
    FloatingRoundButton(
        icon = icon,
        label = label,
        onClick = onClick,
        modifier = modifier
            .windowInsetsPadding(
                WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
            )
            .padding(start = FloatingChrome.inset, top = 10.dp),
        size = size,
        iconSize = iconSize,
    )
}

/**
 * A floating round button at the top end edge. Same circle and inset as [FloatingBackButton];
 * [active] marks it as a toggle that is on.
 */
@Composable
fun FloatingEndButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = FloatingChrome.button,
    iconSize: Dp = FloatingChrome.buttonIcon,
    active: Boolean = false,
) {
    // Same insets as FloatingBackButton, with the extra gap on the end side instead of the start.
    FloatingRoundButton(
        icon = icon,
        label = label,
        onClick = onClick,
        modifier = modifier
            .windowInsetsPadding(
                WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
            )
            .padding(top = 10.dp, end = FloatingChrome.inset),
        size = size,
        iconSize = iconSize,
        active = active,
    )
}

/**
 * A top app bar that shows [title].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FloatingPageTitle(
    title: @Composable () -> Unit,
    scrollBehavior: TopAppBarScrollBehavior? = null,
) {
    // The navigation slot is left empty, so the bar draws no back arrow of its own.
    TopAppBar(title = title, navigationIcon = {}, scrollBehavior = scrollBehavior)
}

/**
 * A floating pill-shaped bar at the bottom edge, kept clear of the bottom and side insets.
 * [compact] and [labelled] pick its height, [fill] stretches it to the full width, and
 * [content] is laid out in a row packed to the start.
 */
@Composable
fun StickyActionBar(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    fill: Boolean = false,
    labelled: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // The box spans the full width and centres its child, so a bar without fill sits in the middle
    // and a filled bar keeps 16 dp from each side inside the insets.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(
                WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal),
            )
            .padding(start = 16.dp, end = 16.dp, bottom = FloatingChrome.margin),
        contentAlignment = Alignment.Center,
    ) {
        // Compact wins over labelled when both are set, so a compact bar never takes the labelled
        // height even if its cells carry captions.
        val height = when {
            compact -> FloatingChrome.compactBar
            labelled -> FloatingChrome.labelledBar
            else -> FloatingChrome.bar
        }
        // The side padding is half of what the bar's height leaves over its icon: a bar 16 dp
        // taller than its icon gets 8 dp at each end.
        Row(
            modifier = (if (fill) Modifier.fillMaxWidth() else Modifier)
                .height(height)
                .shadow(FloatingChrome.shadow, CircleShape)
                .clip(CircleShape)
                .background(FloatingTone.menu)
                .border(floatingBorder(), CircleShape)
                // The side padding equals the gap above and below an icon, so the end icons sit
                // as far from the rounded ends as from the top and bottom.
                .padding(horizontal = (height - if (labelled) FloatingChrome.labelledIcon else FloatingChrome.icon) / 2),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/**
 * Whether the window is shorter than [COMPACT_BELOW].
 */
@Composable
fun rememberCompactChrome(): Boolean {
    // containerSize is in pixels and is converted to dp before comparing. A 1080 px tall window at
    // density 2.625 is about 411 dp, so it counts as compact.
    val height = LocalWindowInfo.current.containerSize.height
    return with(LocalDensity.current) { height.toDp() } < COMPACT_BELOW
}

/**
 * One icon cell of a floating bar: [tint] colours the icon and the caption, dimmed when the
 * cell is disabled. Pass a [caption] and the cell takes the labelled height and puts the word
 * under the icon.
 */
@Composable
fun FloatingBarIcon(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Tone.text,
    checked: Boolean? = null,
    enabled: Boolean = true,
    caption: String? = null,
    // Drawn in place of the icon when set.
    glyph: (@Composable () -> Unit)? = null,
    // Handed to the tooltip; a captioned cell shows a tooltip only when this is set.
    shortcut: String? = null,
) {
    // One interaction source feeds both pressScale and clickable, so a press drives the scale and
    // the ripple together; it is remembered so it survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    // A disabled cell dims icon and caption to 38% opacity of the same tint instead of switching
    // colour.
    val ink = if (enabled) tint else tint.copy(alpha = 0.38f)
    // Tooltip and caption say the same thing, so a captioned cell already explains itself.
    if (caption != null && shortcut == null) {
        BarIconBody(icon, label, onClick, modifier, ink, checked, enabled, caption, glyph, interaction)
    } else {
        // The caller's modifier goes on the tooltip wrapper here and the body gets a bare
        // Modifier, so the modifier is applied exactly once in either branch.
        IconTip(label, modifier, shortcut) {
            BarIconBody(icon, label, onClick, Modifier, ink, checked, enabled, caption, glyph, interaction)
        }
    }
}

@Composable
private fun BarIconBody(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    ink: Color,
    checked: Boolean?,
    enabled: Boolean,
    caption: String?,
    glyph: (@Composable () -> Unit)?,
    interactions: MutableInteractionSource,
) {
    Box(
        modifier = modifier
            .then(
                if (caption != null) {
                    // A captioned cell keeps the labelled height but may grow wider for a longer
                    // caption. Without a caption it is a square.
                    Modifier
                        .height(FloatingChrome.labelledIcon)
                        .widthIn(min = FloatingChrome.labelledIcon)
                } else {
                    Modifier.size(FloatingChrome.icon)
                },
            )
            .pressScale(interactions)
            .clip(CircleShape)
            .clickable(
                interactionSource = interactions,
                indication = ripple(),
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                contentDescription = label
                role = Role.Button
                // A null checked leaves the selected state unset, so plain buttons are not read as
                // unselected toggles; true and false are both reported.
                if (checked != null) selected = checked
            },
        contentAlignment = Alignment.Center,
    ) {
        // The 6 dp side padding keeps a caption off the clipped rounded edges.
        Column(
            modifier = Modifier.padding(horizontal = if (caption == null) 0.dp else 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A glyph replaces the icon entirely, and then ink does not tint it.
            if (glyph != null) glyph() else SwapIcon(icon, ink)
            if (caption != null) {
                // The caption stays on one line and ends in an ellipsis, so a long word cannot
                // push the cell past its height.
                Text(
                    text = caption,
                    modifier = Modifier.padding(top = 2.dp),
                    color = ink,
                    style = captionStyle(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
