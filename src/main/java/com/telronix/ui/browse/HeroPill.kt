package com.telronix.ui.browse

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telronix.ui.components.isTouch
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState

/**
 * Capsule-shaped hero call-to-action button.
 * • Unfocused = opaque [Tone.hero] fill + [Tone.onHero] ink; focused = [Tone.focusFill] fill +
 * [Tone.onFocusFill] ink; hovered = a slightly translucent [Tone.hero] fill. Colours animate with
 * [Motion.standard].
 * • The press ripple ([LocalIndication]) is only shown on touch devices ([isTouch]).
 * • **Width** — [stretch] fills the parent up to [HERO_PILL_MAX]; otherwise it sizes to its content
 * with a 160dp floor. Height is content-driven (min [HERO_PILL_HEIGHT]) so a large font scale grows
 * the pill without clipping.
 */
val HERO_PILL_HEIGHT = 52.dp
private val HERO_PILL_MAX = 420.dp

@Composable
fun HeroPill(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    stretch: Boolean = false,
    focus: FocusRequester? = null,
    icon: ImageVector? = TmIcons.play, // null = a plain text pill (no play glyph)
) {
    // One interaction source feeds both the clickable and the focus/hover readers; if the
    // clickable had its own, focused and hovered would never change.
    val interSrc = remember { MutableInteractionSource() }
    // Focus gets the full inverted treatment; hover gets a lighter wash of the hero fill.
    val focused by interSrc.collectIsFocusVisibleAsState()
    val hovered by interSrc.collectIsHoveredAsState()
    val fill by animateColorAsState(
        targetValue = when {
            // Focus is tested before hover, so a focused pill under the pointer keeps the focus
            // colours.
            focused -> Tone.focusFill
            hovered -> Tone.hero.copy(alpha = 0.88f)
            else -> Tone.hero
        },
        animationSpec = Motion.standard(Motion.Fast),
        label = "heroPillFill",
    )
    // Hover leaves the ink unchanged; only focus swaps it.
    val ink by animateColorAsState(
        targetValue = if (focused) Tone.onFocusFill else Tone.onHero,
        animationSpec = Motion.standard(Motion.Fast),
        label = "heroPillInk",
    )
    // The max cap is applied before fillMaxWidth, so the pill fills what is left, e.g. 420dp in a
    // 600dp parent and 300dp in a 300dp parent.
    val sized = if (stretch) {
        Modifier
            .widthIn(max = HERO_PILL_MAX)
            .fillMaxWidth()
    } else {
        // A lone ▶ Play: min-width so it's a substantial pill rather than a narrow oval.
        Modifier.widthIn(min = 160.dp, max = HERO_PILL_MAX)
    }
    // Ripple only on touch devices.
    val rippleOrNone = if (isTouch()) LocalIndication.current else null
    // The focus requester sits before the clickable so it reaches the focus target the clickable
    // adds. Clipping before background and clickable keeps the fill and ripple inside the capsule.
    // Padding comes last so the padded area is still clickable.
    Row(
        modifier = modifier
            .then(sized)
            .heightIn(min = HERO_PILL_HEIGHT) // content-driven so a big fontScale grows it, not clips
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .clip(CircleShape)
            .background(fill)
            .clickable(interactionSource = interSrc, indication = rippleOrNone, role = Role.Button, onClick = onClick)
            .padding(horizontal = 28.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Optional leading glyph, tinted with the ink so it inverts with the label.
        if (icon != null) {
            // No content description, since the label already names the action.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier
                    .size(26.dp)
                    .padding(end = 2.dp),
                tint = ink,
            )
        }
        // The 6dp gap only separates the label from a glyph.
        Text(
            label,
            modifier = Modifier.padding(start = if (icon != null) 6.dp else 0.dp),
            color = ink,
            // Centre the text so a wrapped 2nd line stays centred; cap to 2 lines.
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}
