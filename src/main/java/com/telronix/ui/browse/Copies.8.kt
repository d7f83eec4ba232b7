package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.isTouch
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

// Clickable row with a summary, a count and an action label; it is filled and
// ringed while focus is visible, outlined otherwise. Non-touch devices get no
// ripple indication and taller vertical padding.
@Composable
private fun CopySummary(summary: String, count: String, action: String, onClick: () -> Unit) {
    val touch = isTouch()
    // The same source is passed to clickable, so this row's own focus drives the focused styling.
    // It is remembered so the state survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusVisibleAsState()
    val shape = RoundedCornerShape(Corner.medium)
    // Clip comes before background so the fill follows the rounded shape. The outline is dropped
    // while focused because the focus ring takes its place. Padding sits after clickable, so the
    // padded area is clickable too.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(if (focused) Tone.focusFill else Color.Transparent)
                .then(if (focused) Modifier else Modifier.border(1.dp, Tone.outline, shape))
                .focusRing(focused, shape)
                .clickable(
                    interactionSource = interaction,
                    indication = if (touch) LocalIndication.current else null,
                    role = Role.Button,
                    onClick = onClick,
                ).padding(horizontal = 14.dp, vertical = if (touch) 10.dp else 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Text colors switch to the on-fill tone while focused, matching the filled background.
        val ink = if (focused) Tone.onFocusFill else Tone.text
        // Weight makes the column take the leftover width, so the action label keeps its natural
        // width at the end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = summary,
                color = ink,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // While focused, the count is the focused ink at 80% alpha instead of the muted tone.
            Text(
                text = count,
                color = if (focused) ink.copy(alpha = 0.8f) else Tone.muted,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
        }
        Text(
            text = action,
            color = if (focused) ink else Tone.accent,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
