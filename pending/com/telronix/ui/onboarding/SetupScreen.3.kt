package com.telronix.ui.onboarding

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telronix.data.DeviceForm
import com.telronix.ui.components.deviceForm
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

@Composable
fun OptionRow(
    title: String,
    detail: String?,
    selected: Boolean,
    modifier: Modifier = Modifier,
    recommended: Boolean = false,
    // Role announced by accessibility services for this row.
    role: Role = Role.RadioButton,
    onClick: () -> Unit,
) {
    val s = LocalStrings.current
    // Remembered so the same source feeds both clickable and the focus-visible state across
    // recompositions.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusVisibleAsState()
    val focusShape = RoundedCornerShape(Corner.large)
    val isTouch = deviceForm() == DeviceForm.Phone
    // Selection never changes the fill; it shows only through the border and Mark.
    val bg = when {
        focused -> Tone.focusFill
        else -> Tone.surfaceHigh
    }
    // Selected rows get an accent stroke in addition to the Mark.
    val borderMod = if (selected) Modifier.border(2.dp, Tone.accent, focusShape) else Modifier
    // Keyboard focus ring, drawn only while focus is visible.
    val ring = modifier
        .fillMaxWidth()
        .clip(focusShape)
        .background(bg)
        .then(borderMod)
        .focusRing(focused, focusShape)
        // Exposes the selection state to accessibility services.
        .semantics { this.selected = selected }
    // Touch devices show the platform ripple on press. Other forms pass no indication, so the
    // focus fill and ring are the only feedback.
    val clickMod = if (isTouch) {
        ring.clickable(interactionSource = interaction, indication = LocalIndication.current, role = role, onClick = onClick)
    } else {
        ring.clickable(interactionSource = interaction, indication = null, role = role, onClick = onClick)
    }
    // Padding comes after clickable, so the padded area is filled and clickable too.
    Row(
        clickMod.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // While focused, the Mark and all text switch to onFocusFill so they stay readable on
        // focusFill.
        Mark(selected, color = if (focused) Tone.onFocusFill else Tone.accent)
        // Weight lets long text wrap instead of pushing the row wider.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                color = if (focused) Tone.onFocusFill else Tone.text,
            )
            // A null detail adds no line, so spacedBy leaves no empty gap.
            if (detail != null) {
                Text(
                    detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (focused) Tone.onFocusFill.copy(alpha = 0.85f) else Tone.muted,
                )
            }
            if (recommended) {
                Text(
                    s.setupRecommended,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (focused) Tone.onFocusFill else Tone.accent,
                )
            }
        }
    }
}
