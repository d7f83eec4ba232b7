package com.telronix.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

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
    // The same remembered source feeds clickable and the focus state, so focus raised by clickable
    // is what drives the colors.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusVisibleAsState()
    // The danger button only turns to a solid red fill once focus lands on it.
    val background by animateColorAsState(
        targetValue = when {
            // Branch order matters: the danger check comes first and ignores isTouch, so a focused
            // danger button turns red on touch devices too, not the generic focus fill.
            focused && kind == ButtonKind.Danger -> Tone.danger
            focused && !isTouch() -> Tone.focusFill
            kind == ButtonKind.Primary -> Tone.accent
            else -> Tone.surfaceHigh
        },
        animationSpec = tween(140),
        label = "reviewButton",
    )
    // These branches mirror the background ones in the same order and must change with them, or
    // text loses contrast. The color is not animated, so it switches at once while the background
    // fades over 140 ms.
    val foreground = when {
        focused && kind == ButtonKind.Danger -> Color.White
        focused && !isTouch() -> Tone.onFocusFill
        kind == ButtonKind.Primary -> Tone.onAccent
        kind == ButtonKind.Danger -> Tone.danger
        else -> Tone.text
    }

    // A disabled button fades to 0.45 alpha unless it is busy, so a disabled busy button stays
    // fully opaque beside its spinner.
    Row(
        modifier = modifier
            .heightIn(min = if (large) 48.dp else 44.dp)
            .clip(CircleShape)
            // The focused danger button is already filled red, so it gets no ring.
            .focusRing(focused && kind != ButtonKind.Danger, CircleShape)
            .background(background)
            .then(
                if (kind != ButtonKind.Primary && !focused) {
                    // Only unfocused non-primary buttons get an outline. Focused ones show the
                    // ring or the solid fill instead.
                    Modifier.border(1.dp, Tone.outline, CircleShape)
                } else {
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
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = foreground,
            )
        } else if (icon != null) {
            // The label already names the action, so the icon carries no description.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = foreground,
            )
        }
        // Up to two lines fit, since heightIn sets only a minimum height.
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
