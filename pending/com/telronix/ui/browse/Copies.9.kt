/*
 * Provides a private composable that shows a home-videos label with the lock icon through the
 * shared Tag, using the current locale's strings and plain (non-on-color) styling. Also filters
 * duplicate groups with a predicate the caller supplies, which runs as an extension on each
 * MediaItem. Each surviving group is rebuilt with only its eligible copies and keeps its original
 * reason, so callers can show a group's remaining choices without changing the input list.
 */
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

/** Keeps the groups that play constraints narrow down, with only their playable copies; drops a group left with fewer than two. */
internal fun visibleGroups(groups: List<DuplicateGroup>, eligibility: MediaItem.() -> Boolean): List<DuplicateGroup> =
    groups.mapNotNull { group ->
        val playable = group.copies.filter { it.eligibility() }
        // The group is kept only if the filter removed at least one copy and at least two copies
        // remain. For example, if 3 of 4 copies pass, the group is kept with 3. If all 4 pass, or
        // only 1 passes, takeIf yields null and mapNotNull leaves the group out.
        playable
            .takeIf { group.copies.size > it.size && it.size >= 2 }
            ?.let { DuplicateGroup(playable, group.reason) }
    }
