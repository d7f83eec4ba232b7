/*
 * Draws a pill-shaped, clickable icon-and-text button whose colors follow its visible-focus state
 * and a destructive flag. One remembered interaction source feeds the focus state, the press scale
 * and the click handling, so all three react to the same input. When focused, the outline is made
 * transparent and a filled background shows instead.
 */
package com.telronix.ui.browse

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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.pressScale
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.danger as paletteDanger

/*
 * WideTextAction: a focusable text button with an icon, a pressed scale
 * and tone-based colors.
 */
@Composable
private fun WideTextAction(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    destructive: Boolean = false,
) {
    // Remembered so the same source survives recomposition; passing it to both pressScale and
    // clickable lets the scale react to the presses that clickable records.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusVisibleAsState()
    // Focus is tested first, so a focused destructive button shows onFocusFill text, not
    // Tone.danger; danger text appears only while unfocused.
    val fg = when {
        focused -> Tone.onFocusFill
        destructive -> Tone.danger
        else -> Tone.text
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .pressScale(interaction, pressedScale = 0.97f)
            .heightIn(min = 40.dp)
            .clip(CircleShape)
            .background(
                when {
                    // This branch must precede the plain focused case, or a focused destructive
                    // button would get the ordinary focusFill background.
                    focused && destructive -> paletteDanger
                    focused -> Tone.focusFill
                    else -> Color.Transparent
                },
            )
            .border(
                1.dp,
                if (focused) Color.Transparent else Tone.outline,
                CircleShape,
            )
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                onClick = onClick,
            )
            .padding(start = 14.dp, end = 18.dp),
    ) {
        // Tint takes fg only when focused or destructive, otherwise Tone.muted, so an idle normal
        // button's icon is dimmer than its label.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (focused || destructive) fg else Tone.muted,
            modifier = Modifier.size(18.dp),
        )
        // A single line keeps the row at its minimum 40dp height regardless of label length.
        Text(text = label, style = MaterialTheme.typography.labelLarge, color = fg, maxLines = 1)
    }
}
