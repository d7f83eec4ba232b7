/*
 * Renders a profile summary as a muted heading above a row of three tappable counts, each
 * formatted through the current locale strings and wired to its own callback. ViewingSummary reads
 * the strings once and hands each count its label, its handler and an equal width weight. Count
 * owns its own interaction source, so the pressed, hovered and focused state, and the animated
 * tint derived from them, stay separate per column.
 */
package com.telronix.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone

// Watching / watched / starred counts rendered as three equal, centred
// columns (value over label) under a profile heading.
@Composable
fun ViewingSummary(
    watching: Int,
    watched: Int,
    starred: Int,
    onWatching: () -> Unit,
    onWatched: () -> Unit,
    onStarred: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalStrings.current
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            s.profileHeading,
            style = MaterialTheme.typography.labelMedium,
            color = Tone.muted,
        )
        // The 4dp gaps are taken out of the row width first, and the three equal weights then
        // split what is left, so each column gets a third.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Modifier.weight exists only inside RowScope, so it is built here rather than in
            // Count; the call order fixes the left-to-right order of the columns.
            Count(watching, s.profileWatching, onWatching, Modifier.weight(1f))
            Count(watched, s.profileWatched, onWatched, Modifier.weight(1f))
            Count(starred, s.profileStarred, onStarred, Modifier.weight(1f))
        }
    }
}

@Composable
private fun Count(value: Int, label: String, onClick: () -> Unit, modifier: Modifier) {
    // One formatted string feeds both the visible text and the spoken description, so what is
    // heard always matches what is shown.
    val formatted = LocalStrings.current.formatter.number(value)
    // each column is clickable and tints while pressed, hovered or focused;
    // merged so a screen reader announces "12 Watching", not value and
    // label as two stops
    val interaction = remember { MutableInteractionSource() }
    // These flags only change because the same source is passed to clickable below; a separate
    // source would leave them false.
    val pressed by interaction.collectIsPressedAsState()
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    val active = pressed || hovered || focused
    // Fades between surfaceHigh and transparent at Motion.Fast speed; the label only names the
    // animation for tooling.
    val tint by animateColorAsState(
        if (active) Tone.surfaceHigh else Color.Transparent,
        Motion.standard(Motion.Fast), label = "viewingCount",
    )
    // Modifier order matters: the clip comes before the background and clickable, so the tint and
    // ripple get rounded corners. The padding comes last, so the vertical space sits inside the
    // tinted, clickable area.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(tint)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) {
                contentDescription = "$formatted $label"
            }
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With one line allowed, a long number in a narrow weighted column is clipped rather than
        // wrapped, so the three columns stay the same height.
        Text(
            formatted,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            color = Tone.text,
            maxLines = 1,
        )
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = Tone.muted,
            maxLines = 1,
        )
    }
}
