package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

// Horizontal inset of a list row's content.
private val ROW_INSET = 0.dp

/**
 * A full-width clickable row showing [label] on a single line; clicking it calls [onOpen].
 * The row is highlighted while it has visible focus.
 */
@Composable
internal fun FoldRow(
    label: String,
    modifier: Modifier,
    onOpen: () -> Unit,
) {
    // The same source is passed to clickable, so its focus events drive the highlight; remember
    // keeps one source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusVisibleAsState()
    // One shape shared by clip, fill and ring keeps their corners aligned.
    val rowShape = RoundedCornerShape(12.dp)
    // indication is null, so pressing shows no ripple and focus is shown only by the fill and the
    // ring.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(if (focused) Tone.focusFill else Color.Transparent)
            .focusRing(focused, rowShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onOpen,
            )
            .padding(horizontal = ROW_INSET, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text colour switches with the fill so the label stays readable on the focus
        // background.
        Text(
            text = label,
            style = MaterialTheme.typography.titleSmall,
            color = if (focused) Tone.onFocusFill else Tone.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A pill with no click handler or focus target, so it cannot be activated.
 */
@Composable
private fun DisabledDone(label: String) {
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(Tone.surfaceHigh)
            .semantics {  }
            .padding(horizontal = 18.dp, vertical = 10.dp),
    ) {
        Text(
            text = label,
            color = Tone.muted,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
