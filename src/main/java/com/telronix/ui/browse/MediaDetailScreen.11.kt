package com.telronix.ui.browse

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.pressScale

// Content of the disc button: a pressable filled circle with a tinted icon inside it.
// On TV no press indication is drawn.
@Composable
private fun PageDiscButtonContent(
    interactions: MutableInteractionSource,
    fill: Color,
    tv: Boolean,
    onClick: () -> Unit,
    label: String,
    active: Boolean,
    icon: ImageVector,
    tint: Color,
) {
    // One interaction source drives both pressScale and clickable, so the scale follows the same
    // presses. The clip precedes background and clickable so the fill and ripple stay inside the
    // circle.
    Box(
        modifier = Modifier
            .pressScale(interactions)
            .size(48.dp)
            .clip(CircleShape)
            .background(fill)
            .clickable(
                interactionSource = interactions,
                indication = if (tv) null else LocalIndication.current,
                onClick = onClick,
            )
            .semantics {
                contentDescription = label
                // Inactive buttons leave selected unset rather than false.
                if (active) {
                    selected = true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // No description here, because the Box already carries the label for accessibility.
        Icon(icon, null, Modifier.size(24.dp), tint)
    }
}
