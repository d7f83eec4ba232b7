package com.telronix.ui.onboarding

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

// This file holds part of the onboarding setup screen: the check or outline mark
// drawn for a choice, and the row of selectable choice cards for a step. The
// members below live in other parts of the same file:
//   private val GAP: Dp  (spacing between choice cards)
//   @Composable private fun ChoiceCard(choice: SetupChoice, selected: Boolean, side: Dp?, modifier: Modifier, onPick: () -> Unit)
//   @Composable fun Modifier.arrowsMoveFocus(): Modifier

@Composable
fun Mark(selected: Boolean, color: Color, size: Dp = 22.dp) {
    if (selected) {
        Icon(TmIcons.checkCircle, null, Modifier.size(size), tint = color)
    } else {
        // Both branches take up a size-by-size square, so toggling selection does not shift the
        // layout. The 2dp padding keeps the outline ring inside that square.
        Box(
            Modifier
                .size(size)
                .padding(2.dp)
                .border(2.dp, Tone.outline, CircleShape)
        )
    }
}

@Composable
private fun Choices(step: SetupStep, selected: SetupChoice, side: Dp?, onPick: (SetupChoice) -> Unit) {
    // The row's height is the largest minimum intrinsic height among the cards, so cards that fill
    // their height all end up the same height.
    Row(
        Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(GAP),
        verticalAlignment = Alignment.Top,
    ) {
        // Cards follow the order of step.choices. A card is marked when its choice equals
        // selected, so equal duplicates would all show as selected, and a selection not in the
        // list marks none.
        step.choices.forEach { c ->
            ChoiceCard(
                choice = c,
                selected = selected == c,
                side = side,
                onPick = { onPick(c) },
                // Without a fixed side, the cards share the row width equally
                modifier = (if (side == null) Modifier.weight(1f) else Modifier)
                    .arrowsMoveFocus(),
            )
        }
    }
}
