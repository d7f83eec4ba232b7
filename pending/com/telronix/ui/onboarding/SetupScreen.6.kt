package com.telronix.ui.onboarding

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.telronix.data.DeviceForm
import com.telronix.ui.components.deviceForm
import com.telronix.ui.components.pressScale
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

/**
 * The picture for a setup choice: its screenshot when it has one, otherwise
 * the drawn art for its step.
 */
@Composable
fun ChoicePicture(choice: SetupChoice, modifier: Modifier) {
    when {
        choice.screenshot -> SetupShot(choice, modifier)
        choice.step == SetupStep.MobileData -> MobileDataArt(choice, modifier)
        else -> StorageArt(choice, modifier)
    }
}

@Composable
fun SetupButton(
    label: String,
    icon: Boolean = false,
    primary: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // One interaction source feeds pressScale, the focus state and clickable, so the scale and
    // focus styling follow the same presses and focus moves the click handler sees.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusVisibleAsState()
    val isPhone = deviceForm() == DeviceForm.Phone
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .pressScale(interactionSource = interaction, pressedScale = 0.97f)
            .clip(CircleShape)
            .background(
                if (focused) Tone.focusFill else if (primary) Tone.accent else Tone.surfaceHigh
            )
            .focusRing(focused, CircleShape)
            .then(if (primary && focused) Modifier.border(2.dp, Tone.text, CircleShape) else Modifier)
            .clickable(
                interactionSource = interaction,
                // Ripple only on touch devices; focus is shown by the ring elsewhere.
                indication = if (isPhone) LocalIndication.current else null,
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 18.dp, vertical = 10.dp)
    ) {
        // Same precedence as the background, so each fill is paired with its matching foreground.
        val fg = when {
            focused -> Tone.onFocusFill
            primary -> Tone.onAccent
            else -> Tone.text
        }
        if (icon) {
            // The label already names the button, so the arrow has no description.
            Icon(
                imageVector = TmIcons.arrowBack,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = fg
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(label, style = MaterialTheme.typography.labelLarge, color = fg)
    }
}
