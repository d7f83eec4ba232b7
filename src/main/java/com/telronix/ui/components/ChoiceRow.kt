package com.telronix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.LocalDarkTheme
import com.telronix.ui.theme.Tone

import java.util.Locale

/**
 * Horizontal inset applied to every [ChoiceRow]; a wrapper can override it.
 */
val LocalChoiceInset = staticCompositionLocalOf { 4.dp }

/** Opacity applied to a disabled row as a whole. */
private const val DISABLED_ALPHA = 0.5f

/**
 * Selectable settings / picker row.
 *  - Radio mode ([selected] non-null): shows Material's [RadioButton] and
 *    makes the whole row selectable.
 *  - Non-selectable mode ([selected] null): shows [icon] on the leading side
 *    and makes the row a clickable button.
 *  - Description mode ([detail] non-null): a title over a muted `bodySmall`
 *    description; the row grows to 72dp.
 */
@Composable
fun ChoiceRow(
    title: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
    selected: Boolean? = null,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val rowShape = RoundedCornerShape(Corner.medium)
    val tick = rememberStepTick()
    // Confirm feedback lands only on an actual selection change (re-tapping the
    // already-active value stays quiet), fired before delegating to the caller.
    val rowMod = if (selected != null) {
        val selectAndTick = remember(selected, tick, onClick) {
            {
                // `selected` is the value captured at composition, and the remember key refreshes
                // it. A tap on an already selected row skips the tick but still calls `onClick`.
                if (!selected) tick()  // confirm a newly selected option
                onClick()
            }
        }
        // One selectable target for the whole row: tapping anywhere commits the
        // choice, the radio below is decoration only.
        Modifier.selectable(
            selected = selected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = selectAndTick,
        )
    } else {
        // Non-selectable rows give no tick feedback; only radio rows tick.
        Modifier.clickable(enabled = enabled, role = Role.Button) {
            onClick()
        }
    }
    // Minimum height: 56dp single-line, 72dp in description mode.
    val rowMinHeight = if (detail != null) 72.dp else 56.dp
    val inset = LocalChoiceInset.current
    Row(
        modifier
            .heightIn(min = rowMinHeight)
            // Clip so the pressed-state ripple stays inside the rounded corners.
            .clip(rowShape)
            .then(rowMod)
            .padding(horizontal = inset, vertical = 2.dp)
            .alpha(if (enabled) 1f else DISABLED_ALPHA),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selected != null) {
            // With a null `onClick` the radio has no click handling of its own, so the row's
            // `selectable` stays the single touch target.
            RadioButton(
                selected = selected,
                onClick = null,
                enabled = enabled,
            )
        } else {
            // Centered 24dp slot holding a 22dp glyph.
            Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                // The 24dp slot is kept even without an icon, so titles line up across rows with
                // and without glyphs.
                if (icon != null) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = Tone.muted,
                    )
                }
            }
        }
        Spacer(Modifier.width(16.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = Tone.text,
                style = MaterialTheme.typography.bodyLarge,
            )
            if (detail != null) {
                Text(
                    text = detail,
                    color = Tone.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Outer 36dp size of the icon chip ([SettingIconChip]). */
val SettingIconChipSize = 36.dp

/** Start inset of a settings group's divider: 16dp, plus the icon chip
 *  ([SettingIconChipSize]), plus the 16dp icon→text gap. */
val SettingsDividerStart = 16.dp + SettingIconChipSize + 16.dp

/**
 * The 36dp tinted icon chip used by icon-led settings rows.
 *
 * [tint] defaults to [Tone.accent]; the chip fill is [tint] at
 * [ICON_CHIP_ALPHA], the glyph is [tint] itself.
 */
@Composable
fun SettingIconChip(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    tint: Color = Tone.accent,
    /**
     * Use the [Tone.onFocusFill] chip with a [Tone.focusFill] glyph instead of
     * the tonal chip. Off by default.
     */
    inverted: Boolean = false,
) {
    // When `inverted` is set, `tint` is ignored for both the fill and the glyph.
    val chipFill = if (inverted) Tone.onFocusFill else tint.copy(alpha = ICON_CHIP_ALPHA)
    val iconTint = if (inverted) Tone.focusFill else tint
    Box(
        modifier
            .size(SettingIconChipSize)
            .clip(RoundedCornerShape(Corner.medium))
            .background(chipFill),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = iconTint,
            modifier = Modifier.size(20.dp),
        )
    }
}

/** Tinted-container chip alpha for [SettingIconChip]. */
private const val ICON_CHIP_ALPHA = 0.12f

/** `letterSpacing` used by [SettingsSectionLabel]. */
private val SECTION_TRACKING = 0.8.sp

/**
 * Section label: bold, upper-cased, muted text with extra letter spacing.
 */
@Composable
fun SettingsSectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.labelMedium,
) {
    // Upper-case with the current Compose locale so language-specific casing
    // rules apply.
    Text(
        text = text.uppercase(Locale.forLanguageTag(androidx.compose.ui.text.intl.Locale.current.toLanguageTag())),
        modifier = modifier,
        color = Tone.muted,
        style = style.copy(fontWeight = FontWeight.Bold, letterSpacing = SECTION_TRACKING),
    )
}

/**
 * A settings group card segment.
 *
 * Paints the `surface` fill with large corners only on the group's first (top)
 * and last (bottom) card, an inset divider above every card except the first,
 * and, in light theme only, a hairline ring around the group.
 */
@Composable
fun Modifier.groupedCard(
    place: GroupPlace,
    dividerStart: Dp = SettingsDividerStart,
): Modifier {
    val top = if (place.first) Corner.large else 0.dp
    val bottom = if (place.last) Corner.large else 0.dp
    // The argument order is topStart, topEnd, bottomEnd, bottomStart. A card that is both first
    // and last gets all four corners rounded.
    val cardShape = RoundedCornerShape(top, top, bottom, bottom)
    val cardColor = Tone.surface
    val dividerColor = Tone.outline
    // The ring is drawn only in light theme; the divider is drawn in both themes.
    val applyStroke = !LocalDarkTheme.current
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    return this
        .then(
            // Middle cards have square corners, so no clip is needed.
            if (!place.first && !place.last) {
                Modifier
            } else {
                // Clip content to the card's rounded shape so first/last rows'
                // pressed-state ripple doesn't bleed outside the corners.
                Modifier.clip(cardShape)
            },
        ).background(cardColor, cardShape)
        .drawWithContent(
            remember<ContentDrawScope.() -> Unit>(place, dividerStart, isRtl, dividerColor, applyStroke, cardShape) {
                {
                    // Content is drawn first so the divider and ring paint over the row's
                    // background and ripple.
                    drawContent()
                    val strokePx = 1.dp.toPx()
                    // Divider along the top edge, indented by `dividerStart` on the
                    // leading side and running to the trailing edge.
                    if (!place.first) {
                        val dividerStartPx = dividerStart.toPx()
                        // Centring a 1dp line at half its width keeps the whole stroke inside the
                        // top edge instead of half above it.
                        val dy = strokePx / 2
                        // In RTL the leading side is on the right, so the indent is taken off the
                        // end rather than the start. With the default 68dp (16 + 36 + 16), the
                        // line runs from 0 to width - 68dp.
                        if (isRtl) {
                            drawLine(
                                color = dividerColor,
                                start = Offset(0f, dy),
                                end = Offset(size.width - dividerStartPx, dy),
                                strokeWidth = strokePx,
                            )
                        } else {
                            drawLine(
                                color = dividerColor,
                                start = Offset(dividerStartPx, dy),
                                end = Offset(size.width, dy),
                                strokeWidth = strokePx,
                            )
                        }
                    }
                    if (applyStroke) {
                        // Ring: the outline is clipped to the card's own rows, trimming
                        // the top edge on non-first cards and the bottom edge on
                        // non-last cards.
                        val outline = cardShape.createOutline(size, layoutDirection, this)
                        // A non-first card's top 1dp strip is left to the divider, and a non-last
                        // card's bottom 1dp strip is cut, so the ring's straight top and bottom
                        // edges never form a line across the seam between stacked cards.
                        val clipTop = if (place.first) 0f else strokePx
                        val clipBottom = if (place.last) size.height else size.height - strokePx
                        clipRect(left = 0f, top = clipTop, right = size.width, bottom = clipBottom) {
                            // The stroke is centred on the outline path, so half of it falls
                            // outside the bounds and is clipped away. Doubling the width leaves
                            // 1dp visible inside; at density 2, a 4px stroke shows 2px.
                            drawOutline(
                                outline = outline,
                                color = dividerColor,
                                style = Stroke(strokePx * 2),
                            )
                        }
                        // Straight side edges between the rounded corners, offset by
                        // half a stroke so the line stays inside the bounds.
                        val sideTop = if (place.first) Corner.large.toPx() else 0f
                        val sideBottom = if (place.last) size.height - Corner.large.toPx() else size.height
                        // A card shorter than its corner radii has no straight side segment, so
                        // nothing is drawn there.
                        if (sideBottom > sideTop) {
                            drawLine(
                                color = dividerColor,
                                start = Offset(strokePx / 2, sideTop),
                                end = Offset(strokePx / 2, sideBottom),
                                strokeWidth = strokePx,
                            )
                            drawLine(
                                color = dividerColor,
                                start = Offset(size.width - strokePx / 2, sideTop),
                                end = Offset(size.width - strokePx / 2, sideBottom),
                                strokeWidth = strokePx,
                            )
                        }
                    }
                }
            },
        )
}
