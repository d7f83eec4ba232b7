package com.telronix.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.DeviceForm
import com.telronix.ui.components.deviceForm
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

/**
 * One selectable setup choice: its picture, title, detail and, when recommended, a label.
 */
@Composable
private fun ChoiceCard(
    choice: SetupChoice,
    selected: Boolean,
    side: Dp?,
    modifier: Modifier,
    onPick: () -> Unit,
) {
    val s = LocalStrings.current
    val copy = choiceCopy(s, choice)

    // Selection is shown as a 2dp accent contour; focus is shown by the fill and the focus ring.
    // The ripple indication is used on phones only.
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusVisibleAsState()
    val shape = RoundedCornerShape(Corner.large)
    val touch = deviceForm() == DeviceForm.Phone

    // The width adds CARD_PAD on both sides so that, after the trailing padding, the content is
    // exactly side wide and the picture fills it. With side = 120dp the card is 120dp + 2 ×
    // CARD_PAD. Clip comes before background so the fill follows the rounded corners, and padding
    // comes last so the whole card, padding included, takes clicks and focus.
    Column(
        modifier = modifier
            .then(if (side != null) Modifier.width(side + CARD_PAD * 2) else Modifier)
            .fillMaxHeight()
            .clip(shape)
            .background(if (focused) Tone.focusFill else Tone.surfaceHigh)
            .then(
                if (selected) Modifier.border(2.dp, Tone.accent, shape) else Modifier,
            )
            .focusRing(
                focused,
                shape,
            )
            .semantics { this.selected = selected }
            .clickable(
                interactionSource = interactions,
                indication = if (touch) LocalIndication.current else null,
                role = Role.RadioButton,
                onClick = onPick,
            )
            .padding(CARD_PAD),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Without a fixed side the picture frame is a square spanning the card's width.
        val pictureModifier = Modifier
            .then(
                if (side != null) Modifier.size(side)
                else Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
            )
            .clip(RoundedCornerShape(Corner.medium))
            .background(Tone.background)
        // The check is declared after the picture, so it draws on top of it.
        Box(modifier = pictureModifier, contentAlignment = Alignment.TopStart) {
            ChoicePicture(choice, Modifier.fillMaxSize())
            if (selected) {
                // Screenshots pin the check to the physical top-right, so it stays put in
                // right-to-left layouts. Other pictures use TopEnd, which mirrors. The circular
                // background keeps the check readable over any picture.
                Icon(
                    imageVector = TmIcons.checkCircle,
                    contentDescription = null,
                    tint = Tone.accent,
                    modifier = Modifier
                        .align(if (choice.screenshot) AbsoluteAlignment.TopRight else Alignment.TopEnd)
                        .padding(6.dp)
                        .size(26.dp)
                        .background(Tone.background, CircleShape),
                )
            }
        }
        // Title and detail are capped at two and four lines, so long translated copy cannot grow
        // the card past those counts.
        Text(
            text = copy.title,
            style = MaterialTheme.typography.titleSmall,
            color = if (focused) Tone.onFocusFill else Tone.text,
            maxLines = 2,
        )
        // On the focus fill the detail keeps the title's colour at 85% alpha, which keeps it
        // visibly secondary.
        Text(
            text = copy.detail,
            style = MaterialTheme.typography.bodySmall,
            color = if (focused) Tone.onFocusFill.copy(alpha = 0.85f) else Tone.muted,
            maxLines = 4,
        )
        // The label is only shown for recommended choices.
        if (choice.recommended) {
            Text(
                text = s.setupRecommended,
                style = MaterialTheme.typography.labelMedium,
                color = if (focused) Tone.onFocusFill else Tone.accent,
            )
        }
    }
}
