/*
 * Renders a generated placeholder cover for a media item: a two-colour diagonal gradient from a
 * palette pair, a soft corner glow, a faint centred play mark, and optional number, chat initial
 * and title overlays. The children of the outer Box are drawn in declaration order, so each later
 * overlay sits above the earlier ones. The compact flag shrinks the padding, icon sizes, title
 * style and title line count together. rememberCover builds the Cover value through CoverArt.of
 * and caches it across recompositions, so GeneratedCover only reads the result.
 */
package com.telronix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.onArt
import com.telronix.ui.theme.tileFootScrim

/**
 * Alphas applied to the shared onArt colour, so every overlay stays a translucent tint of the
 * gradient rather than a fixed colour.
 */
private const val NUMERAL_ALPHA = 0.22f
private const val GLOW_ALPHA = 0.10f
private const val PLAY_MARK_ALPHA = 0.20f
private const val INITIAL_FILL_ALPHA = 0.18f

@Composable
fun GeneratedCover(
    cover: Cover,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    showTitle: Boolean = true,
) {
    // cover.pair must be a valid index into CoverArt.pairs, or the lookup throws; the destructured
    // pair gives the gradient's start and end colours.
    val (start, end) = CoverArt.pairs[cover.pair]
    // One padding value is shared by all corner overlays and the title, so compact mode tightens
    // them together.
    val pad = if (compact) 8.dp else 12.dp
    Box(
        modifier = modifier.background(
            Brush.linearGradient(listOf(start, end)),
        ).drawBehind {
            // The background modifier runs first, so this glow is painted over the gradient but
            // under the children; on a 200 by 300 tile its centre is at (30, 30) and its radius is
            // 255.
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(
                        onArt.copy(alpha = GLOW_ALPHA),
                        Color.Transparent,
                    ),
                    center = Offset(size.width * 0.15f, size.height * 0.10f),
                    radius = maxOf(size.width, size.height) * 0.85f,
                ),
            )
        },
    ) {
        // Declared first so the number, chip and title draw over it.
        Icon(
            imageVector = TmIcons.playCircle,
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center).size(if (compact) 40.dp else 56.dp),
            tint = onArt.copy(alpha = PLAY_MARK_ALPHA),
        )

        // Album number, top right, light and large.
        cover.number?.let { n ->
            Text(
                text = n.toString(),
                color = onArt.copy(alpha = NUMERAL_ALPHA),
                style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.Bold),
                maxLines = 1,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(horizontal = pad, vertical = pad / 2),
            )
        }

        // Chat initial in a soft chip, top left.
        cover.chatInitial?.let { initial ->
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(pad)
                    .size(if (compact) 20.dp else 24.dp)
                    .clip(CircleShape)
                    .background(onArt.copy(alpha = INITIAL_FILL_ALPHA)),
                contentAlignment = Alignment.Center,
            ) {
                // Full onArt opacity keeps the letter readable against the translucent chip.
                Text(text = initial, color = onArt, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
        }

        // A blank title such as two spaces skips both the scrim and the text, so the tile's lower
        // edge stays undarkened.
        if (showTitle && cover.title.isNotBlank()) {
            // Scrim first so the text reads over any gradient.
            Box(modifier = Modifier.fillMaxSize().tileFootScrim())
            Text(
                text = cover.title,
                color = onArt,
                style = (if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium)
                    .copy(fontWeight = FontWeight.Bold),
                maxLines = if (compact) 2 else 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.BottomStart).padding(pad),
            )
        }
    }
}

/** Memoized cover for a file. Recomputes only when the item's ids, title, caption or the chat title change. */
@Composable
fun rememberCover(item: MediaItem, chatTitle: String? = null): Cover =
    remember(item.chatId, item.messageId, item.title, item.caption, chatTitle) {
        // Runs only on the first composition or when one of the five keys changes; otherwise the
        // cached Cover is returned.
        CoverArt.of(item, chatTitle)
    }
