package com.telronix.ui.browse

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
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
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

/**
 * One selectable copy, shown as a radio row: the title, an optional line saying
 * what sort of copy it is, an optional line of technical facts, and a lock when
 * the copy cannot be saved.
 */
@Composable
private fun CopyOption(
    copy: MediaItem,
    title: String,
    what: String,
    facts: String,
    chosen: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
) {
    val s = LocalStrings.current
    // Anything not touch is treated as TV here, which turns off the ripple below.
    val tv = !isTouch()
    // The same source is handed to clickable below, so the focus state read here is the one
    // clickable reports. A fresh source per recomposition would lose it.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusVisibleAsState()
    val shape = RoundedCornerShape(Corner.medium)
    // Fill only the CHOSEN row, softly; focus already shows the ring.
    val tint by animateColorAsState(
        if (chosen) Tone.accent.copy(alpha = 0.12f) else Color.Transparent,
        animationSpec = Motion.standard(150),
        label = "copyTint",
    )
    // Clip comes before background so the fill keeps the rounded corners. While focused, the focus
    // fill replaces the chosen tint, so a chosen row under focus shows only the focus fill.
    Row(
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .fillMaxWidth()
            .clip(shape)
            .background(if (focused) Tone.focusFill else tint)
            .focusRing(focused, shape)
            .semantics {
                // Only the chosen row gets a state description; other rows carry none.
                if (chosen) {
                    stateDescription = s.stateChecked
                }
                val who = copy.copyLabel()
                contentDescription = if (chosen) {
                    s.descCurrent(who)
                } else {
                    s.descChoose(who)
                }
            }
            .clickable(
                interactionSource = interaction,
                // No ripple on TV: the focus fill and ring are the cue; touch keeps
                // the local indication.
                indication = if (tv) null else LocalIndication.current,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The background turns to the focus fill on focus, so the text switches to the ink meant
        // for that fill.
        val ink = if (focused) Tone.onFocusFill else Tone.text
        RadioMark(chosen, focused)
        // The weight lets the text take the remaining width, so the radio mark and the lock keep
        // their size and long lines ellipsize instead.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Line 1: which copy.
            Text(
                text = title,
                color = ink,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Line 2: what sort of copy, when known.
            if (what.isNotEmpty()) {
                Text(
                    text = what,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (focused) ink else Tone.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Line 3: the technical facts, cut off after two lines.
            if (facts.isNotEmpty()) {
                // On focus the facts stay a step softer than the title, at 80% of the focus ink,
                // rather than the muted tone.
                Text(
                    text = facts,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (focused) ink.copy(alpha = 0.8f) else Tone.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
        // A lock marks a copy that cannot be saved.
        if (!copy.canBeSaved) {
            // A null description keeps the lock out of what is spoken; the row's own description
            // is what gets read.
            Icon(
                imageVector = TmIcons.lock,
                contentDescription = null,
                tint = if (focused) ink else Tone.muted,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}
