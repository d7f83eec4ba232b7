package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatPicking
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

/**
 * Any other scope falls back to the generic chats icon.
 */
private fun railIcon(scope: ChatPicking.Scope): ImageVector = when (scope) {    
    ChatPicking.Scope.Channels -> TmIcons.channel
    ChatPicking.Scope.Groups -> TmIcons.group
    ChatPicking.Scope.People -> TmIcons.person
    ChatPicking.Scope.Archived -> TmIcons.archive
    else -> TmIcons.chats
}

/**
 * The [ChatPicking.Row] underneath a list item: a folded band stands in as an
 * untitled row carrying that band.
 */
private fun itemRow(item: ChatPicking.Item): ChatPicking.Row = when (item) {
    is ChatPicking.Item.Chat -> item.row
    is ChatPicking.Item.Folded -> ChatPicking.Row(
        // A band is not a chat; its id is taken from the bottom of the Long
        // range, one per band.
        id = Long.MIN_VALUE + item.band.ordinal,
        title = "",
        activity = item.band,
    )
}

/**
 * A rail destination: an icon, its label and an optional detail, filled while
 * it carries focus or is chosen.
 */
@Composable
private fun RailEntry(
    label: String,
    icon: ImageVector,
    detail: String?,
    chosen: Boolean,
    dim: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One source feeds both the click handling and the focus reader, so the fill follows this
    // entry's own focus; remember keeps it across recompositions.
    val interactions = remember { MutableInteractionSource() }    
    val focused by collectIsFocusVisibleAsState(interactions)
    // The same shape goes to clip, background and focus ring so their edges line up.
    val round = RoundedCornerShape(12.dp)
    // Focus outranks dim, so a dimmed entry stays readable on the focus fill.
    val ink = when {
        focused -> Tone.onFocusFill
        dim -> Tone.muted
        else -> Tone.text
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(round)
            .background(
                when {
                    // Focus outranks chosen, so a chosen entry shows the surface fill only while
                    // it lacks focus.
                    focused -> Tone.focusFill
                    chosen -> Tone.surface
                    else -> Color.Transparent
                },
            )
            .focusRing(focused, round)
            // A selectable tab: the chosen entry says so (not merely by colour)
            .semantics(mergeDescendants = true) {
                selected = chosen
            }
            .clickable(
                interactionSource = interactions,
                indication = null,
                role = Role.Tab,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label beside it names the entry, so the icon adds no description.
        Icon(icon, contentDescription = null, tint = ink, modifier = Modifier.size(22.dp))
        // The weighted label is measured after the detail, so a long label ellipsizes while the
        // detail keeps its full width.
        Text(
            text = label,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = if (chosen) FontWeight.Bold else FontWeight.Medium,
            color = ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        // With no detail nothing is drawn; its colour follows focus but ignores dim.
        if (detail != null) {
            Text(
                text = detail,
                style = MaterialTheme.typography.bodySmall,
                color = if (focused) Tone.onFocusFill else Tone.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
