/*
 * Draws two small overlays for tiles: a round accent-coloured check that marks watched content,
 * and a pill holding a one-line label with an optional leading icon. Both use TileBadgeHeight as
 * their default or minimum height, so they line up when placed side by side.
 */
package com.telronix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

/**
 * The base height of tile badges, the same everywhere.
 */
val TileBadgeHeight: Dp = 20.dp

/** The shared fill of tile badges (translucent black). */
val TileBadgeFill: Color = Color.Black.copy(alpha = 0.64f)

/** The shared inset of a tile badge from its corner. */
val TileBadgeInset: Dp = 6.dp

/**
 * The "watched" mark used everywhere: a solid round check.
 */
@Composable
fun WatchedBadge(
    modifier: Modifier = Modifier,
    size: Dp = TileBadgeHeight
) {
    // The check's content description comes from the current string set provided through
    // composition.
    val s = LocalStrings.current
    // The fill and the border share one CircleShape and one size, so the 1.5dp white ring is drawn
    // inside that size and over the edge of the accent fill.
    Box(
        modifier = modifier
            .size(size)
            .background(Tone.accent, CircleShape)
            .border(1.5.dp, Color.White.copy(alpha = 0.9f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The check scales with the badge: at the default 20dp it is 12.8dp, leaving 3.6dp on each
        // side.
        Icon(
            imageVector = TmIcons.check,
            contentDescription = s.commonWatched,
            modifier = Modifier.size(size * 0.64f),
            tint = Tone.onAccent
        )
    }
}

/**
 * A tile's label badge, always translucent black with a white icon/text, centred.
 */
@Composable
fun TileBadge(
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    fill: Color = TileBadgeFill
) {
    // heightIn sets only a minimum, so larger text can make the pill taller than 20dp. Padding
    // comes after background, so it insets the content, not the fill.
    Row(
        modifier = modifier
            .heightIn(min = TileBadgeHeight)
            .background(fill, CircleShape)
            .padding(start = if (icon != null) 5.dp else 8.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The start padding is 5dp with an icon and 8dp without; spacedBy puts 4dp between the
        // icon and the text.
        if (icon != null) {
            // The icon has a null content description, so only the label text is announced.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = Color.White
            )
        }
        // maxLines = 1 keeps the pill on a single line, and a long label is clipped rather than
        // wrapped.
        Text(label, color = Color.White, maxLines = 1, style = MaterialTheme.typography.labelSmall)
    }
}
