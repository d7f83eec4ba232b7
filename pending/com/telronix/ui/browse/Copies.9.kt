package com.telronix.ui.browse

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.ui.components.isTouch
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

/**
 * A tag for home videos, drawn with the lock icon.
 */
@Composable
private fun HomeVideoTag(modifier: Modifier = Modifier) = Tag(
    text = LocalStrings.current.homeVideos,
    icon = TmIcons.lock,
    onColors = false,
    modifier = modifier,
)

/**
 * A single selectable copy. The whole row is the control; the mark shows which one is chosen, so a choice never hides
 * under the contents.
 */
@Composable
fun CopyRow(
    copy: MediaItem,
    detail: String,
    chosen: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    sound: String? = null,
    fileName: String? = null,
) {
    val s = LocalStrings.current
    // Anything not touch is treated as TV. TV rows get no ripple and taller vertical padding.
    val tv = !isTouch()
    // The same source goes to clickable, so the focus state read here follows this row's own
    // focus.
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusVisibleAsState()
    val shape = RoundedCornerShape(Corner.medium)
    // The heading is rebuilt only when copy changes. It is reused as the row's content
    // description.
    val heading = remember(copy) { copyHeading(copy) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier =
            modifier
                .fillMaxWidth()
                .clip(shape)
                .background(
                    when {
                        // Focus wins over the chosen tint. While focused, the chosen state is
                        // still shown by RadioMark.
                        focused -> Tone.focusFill
                        chosen -> Tone.accent.copy(alpha = 0.12f)
                        else -> Color.Transparent
                    },
                )
                .focusRing(focused, shape)
                .border(1.dp, if (chosen && !focused) Tone.accent.copy(alpha = 0.5f) else if (focused) Color.Transparent else Tone.outline, shape)
                .semantics {
                    // Screen readers get the chosen state both as selected and as a spoken state
                    // text.
                    selected = chosen
                    contentDescription = heading
                    stateDescription = if (chosen) s.selected else s.notSelected
                }
                .clickable(
                    interactionSource = interactions,
                    // No ripple on TV.
                    indication = if (tv) null else LocalIndication.current,
                    role = Role.RadioButton,
                    onClick = onClick,
                )
                .padding(horizontal = 14.dp, vertical = if (tv) 12.dp else 10.dp),
    ) {
        // Text switches to onFocusFill so it stays readable on the focus fill.
        val ink = if (focused) Tone.onFocusFill else Tone.text
        RadioMark(chosen = chosen, focused = focused)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = heading,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (sound != null) {
                Text(
                    text = sound,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (focused) ink else Tone.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // An empty detail adds no line, so no blank gap is left in the spaced column.
            if (detail.isNotEmpty()) {
                Text(
                    text = detail,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (focused) ink.copy(alpha = 0.8f) else Tone.muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (fileName != null) {
                Text(
                    text = fileName,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (focused) ink.copy(alpha = 0.7f) else Tone.muted.copy(alpha = 0.8f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Copies that can't be saved show a lock. It has no content description, so it is not
        // announced.
        if (!copy.canBeSaved) {
            Icon(
                TmIcons.lock,
                contentDescription = null,
                tint = if (focused) ink else Tone.muted,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/** Keeps the groups that play constraints narrow down, with only their playable copies; drops a group left with fewer than two. */
internal fun visibleGroups(groups: List<DuplicateGroup>, eligibility: MediaItem.() -> Boolean): List<DuplicateGroup> =
    groups.mapNotNull { group ->
        val playable = group.copies.filter { it.eligibility() }
        // A group is kept only when filtering removed at least one copy and two or more remain.
        // With 3 copies: 2 playable keeps a group of 2, 3 playable drops it as unchanged, and 1
        // playable drops it.
        playable
            .takeIf { group.copies.size > it.size && it.size >= 2 }
            ?.let { DuplicateGroup(playable, group.reason) }
    }
