package com.telronix.ui.browse

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatPicking
import com.telronix.data.ChatSuggestions
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusDrawn
import com.telronix.ui.theme.focusRingColor

// Horizontal inset of a pick row.
private val ROW_INSET = 20.dp

/**
 * PickRow - one chat on the pick list. A tap toggles [ticked]; Menu or a long press
 * counts a chat of unknown size again, and otherwise toggles the chat's star.
 */
@Composable
private fun PickRow(
    row: ChatPicking.Row,
    ticked: Boolean,
    shape: ChatSuggestions.CountShape,
    countWords: CountWords,
    tv: Boolean,
    onToggle: () -> Unit,
    onCountAgain: () -> Unit,
    onToggleStar: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalStrings.current
    // Focus is only drawn while it is visible, e.g. from a remote or a keyboard.
    val interactions = remember { MutableInteractionSource() }
    val focused = interactions.collectIsFocusVisibleAsState()
    val unknown = shape == ChatSuggestions.CountShape.Unknown
    val round = RoundedCornerShape(12.dp)
    val onFocus = Tone.onFocusFill
    val text = Tone.text
    val muted = Tone.muted
    // The colour is read when drawing, so a focus change repaints the text without recomposing it.
    // Keying on the theme colours rebuilds it when the theme changes.
    val ink = remember(focused, onFocus, text) {
        ColorProducer { if (focused.value) onFocus else text }
    }
    val quiet = remember(focused, onFocus, muted) {
        ColorProducer { if (focused.value) onFocus else muted }
    }
    val titleStyle = (if (tv) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall)
        .let { remember(it) { it.copy(fontWeight = FontWeight.SemiBold) } }
    val avatarSize = if (tv) 52.dp else 44.dp

    // Menu counts a chat of unknown size again, or toggles the star of a counted one.
    val menuModifier = modifier.fillMaxWidth()
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) {
                // Only key-down is acted on. Every other event passes through, and a handled Menu
                // press returns true so nothing else sees it.
                false
            } else when {
                unknown && event.key == Key.Menu -> { onCountAgain(); true }
                !unknown && event.key == Key.Menu -> { onToggleStar(); true }
                else -> false
            }
        }
        .then(if (tv) Modifier else Modifier.clip(round))
        .focusDrawn(focused, focusRingColor(), round, Tone.focusFill)
        .semantics(mergeDescendants = true) {
            // This gives screen readers an on or off state for the pick.
            stateDescription = if (ticked) s.browseSelectedStateOn else s.browseSelectedStateOff
            // Custom actions are listed only for counted chats. Count again is offered only when
            // row.shaped() holds.
            if (!unknown) {
                customActions = buildList {
                    val shaped = row.shaped()
                    if (shaped) add(CustomAccessibilityAction(s.browseCountAgainAction) { onCountAgain(); true })
                    add(CustomAccessibilityAction(
                        when {
                            // A starred chat that is shaped gets the reset label instead of the
                            // favourite label. Both run onToggleStar.
                            shaped && row.starred -> s.browseResetAction
                            else -> s.browseFavouriteState(row.starred)
                        },
                    ) { onToggleStar(); true })
                }
            }
        }

    Row(
        modifier = menuModifier
            // A tap toggles the pick; a long press does what Menu does.
            .combinedClickable(
                interactionSource = interactions,
                indication = if (tv) null else LocalIndication.current,
                role = Role.Checkbox,
                onLongClick = if (unknown) onCountAgain else onToggleStar,
                onClick = onToggle,
            )
            .padding(horizontal = ROW_INSET, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowAvatar(row, avatarSize)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A chat without a title shows its id instead.
                val title = row.title.ifBlank { row.id.toString() }
                BasicText(
                    title,
                    modifier = Modifier.weight(1f, fill = false),
                    style = titleStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = ink,
                )
                if (row.starred) {
                    RowStar(focused, s.browseFavourite)
                }
            }
            CountLine(shape, countWords, quiet, tv)
        }
        if (tv) {
            PickTick(ticked)
        } else {
            // The row handles the toggle; the checkbox only shows the state.
            Checkbox(checked = ticked, onCheckedChange = null)
        }
    }
}
