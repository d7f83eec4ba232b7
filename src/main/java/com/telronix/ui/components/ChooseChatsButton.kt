package com.telronix.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.browse.AddChatsRequest
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

/** A square button's side. */
val ChooseChatsButtonSize: Dp = 48.dp

/** The icon's share of the button's side. */
private const val ICON_SHARE = 0.5f

/**
 * A round button with a [TmIcons.personAdd] glyph that, by default, asks to add chats.
 *
 * Quiet by default: the theme's text colour, no fill at rest. On focus it grows slightly
 * (unless less motion is asked for) and takes the focus ring and the theme's focus fill.
 * With [onArt] it sits on a translucent black fill and uses [Tone.onArt] for the glyph.
 */
@Composable
fun ChooseChatsButton(
    modifier: Modifier = Modifier,
    /** Requests focus for the button when given. */
    focus: FocusRequester? = null,
    size: Dp = ChooseChatsButtonSize,
    onArt: Boolean = false,
    /** The shortcut shown in the tip, if any. */
    shortcut: String? = null,
    /** Where the tip appears relative to the button. */
    side: TipSide = TipSide.Below,
    onClick: () -> Unit = { AddChatsRequest.ask() },
) {
    val label = localStrings.current.pickerChooseChats
    // Remembered so one source lives across recompositions; clickable writes to it, and the focus
    // state and pressScale read from it.
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusVisibleAsState()
    val lessMotion = rememberLessMotion()
    // Grows to 1.05 only while focused and less motion is not asked for; otherwise it stays at 1.
    val scale by animateFloatAsState(
        if (!lessMotion && focused) Motion.FocusScale else 1f,
        animationSpec = Motion.standard(Motion.Fast),
        label = "chooseChatsScale",
    )
    val fill by animateColorAsState(
        when {
            // Focus is checked first, so a focused button on art shows the focus fill rather than
            // the translucent black.
            focused -> Tone.focusFill
            onArt -> Color.Black.copy(alpha = 0.32f)
            else -> Color.Transparent
        },
        animationSpec = Motion.standard(Motion.Fast),
        label = "chooseChatsFill",
    )
    // Follows the same order as the fill, but switches at once while the fill animates over 150.
    val tint = when {
        focused -> Tone.onFocusFill
        onArt -> Tone.onArt
        else -> Tone.text
    }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        IconTip(label, shortcut = shortcut, side = side) {
            // Order matters: graphicsLayer scales only the drawing, so layout keeps the given
            // size, and clip comes before background and clickable so the fill and the press
            // indication stay inside the circle.
            Box(
                Modifier
                    .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
                    .size(size)
                    .pressScale(interactions)
                    .graphicsLayer { scaleX = scale; scaleY = scale }
                    .clip(CircleShape)
                    .background(fill)
                    .focusRing(focused, CircleShape)
                    .clickable(
                        interactionSource = interactions,
                        indication = LocalIndication.current,
                        onClickLabel = null,
                        role = Role.Button,
                        onClick = onClick,
                    )
                    .semantics { contentDescription = label },
                contentAlignment = Alignment.Center,
            ) {
                // At the default 48 dp side the glyph is 24 dp.
                Icon(
                    imageVector = TmIcons.personAdd,
                    contentDescription = null, // the Box carries the label
                    tint = tint,
                    modifier = Modifier.size(size * ICON_SHARE),
                )
            }
        }
    }
}
