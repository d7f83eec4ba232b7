/*
 * Builds the TV presentation of a list page: a focusable summary row with count and action labels,
 * and a full-screen window over a dimmed backdrop. The window holds a title, an optional subtitle
 * and a list supplied by the caller. The window animates in on first composition and calls onClose
 * on Back or Escape. It passes the list a FocusRequester that it requests one frame after
 * mounting, so the list must attach that requester to a focusable item for the remote to land
 * inside.
 */
package com.telronix.ui.browse

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.telronix.data.MediaItem
import com.telronix.data.SeriesShelf
import com.telronix.data.VideoCopies
import com.telronix.ui.components.BackdropSource
import com.telronix.ui.components.Cover
import com.telronix.ui.components.SheetHost
import com.telronix.ui.components.rememberCover
import com.telronix.ui.components.isTouch
import com.telronix.ui.components.LocalSheetHost
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.online.rememberMeta

/**
 * Renders one clickable row. Focus is tracked here, not only by the Surface, because the count's
 * colour and both label fonts also switch on it.
 */
@Composable
private fun CopySummary(
    summary: String,
    count: String,
    action: String,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // Starts false and changes only through onFocusChanged below. It drives the container tint,
    // the count colour and the font passed to the two trailing labels.
    var focused by remember { mutableStateOf(false) }
    // Uses the same 16% secondary tint as focusedContainerColor below, so the focused fill matches
    // whichever colour the Surface applies, and the unfocused row stays transparent.
    val surface = if (focused) MaterialTheme.colorScheme.secondary.copy(alpha = 0.16f) else Color.Transparent
    // Unfocused the count stays in the muted sans; focused it takes the label style's own face.
    val countFont: FontStyle? = if (focused) null else FontStyle.Sans
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused },
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = surface,
            focusedContainerColor = MaterialTheme.colorScheme.secondary.copy(alpha = 0.16f),
        ),
        scale = copyRowScale(),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(androidx.compose.foundation.BorderStroke(1.dp, FeatherGold), shape),
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the summary only the width left after the count and action are
            // measured. It wraps to two lines and then ellipsizes, so the trailing labels stay on
            // the row.
            Text(
                text = summary,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = count,
                style = MaterialTheme.typography.labelLarge.withFont(countFont),
                color = if (focused) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 10.dp),
            )
            // The action reuses countFont, so its face switches with the count's on focus. Its
            // colour stays secondary in both states.
            Text(
                text = action,
                style = MaterialTheme.typography.labelLarge.withFont(countFont),
                color = MaterialTheme.colorScheme.secondary,
            )
        }
    }
}

/**
 * On entry the window fades in while growing from 94% to full size. On exit it fades out while
 * shrinking to 96%. Both scale about the centre, so the window does not drift toward a corner.
 */
private val FullScreenEnter = fadeIn() + scaleIn(initialScale = 0.94f, transformOrigin = TransformOrigin.Center)
private val FullScreenExit = fadeOut() + scaleOut(targetScale = 0.96f, transformOrigin = TransformOrigin.Center)

@Suppress("LongParameterList")
@Composable
private fun TvCopiesPage(
    source: BackdropSource,
    title: String,
    subtitle: String,
    onClose: () -> Unit,
    list: @Composable (FocusRequester?) -> Unit,
) {
    // Composed before the Box, so it is drawn behind the title and list, with a dim of 0.38.
    FullScreenBackdrop(source, dim = 0.38f)
    // Title and list fill the height, shifted up off the exact centre and capped at 860dp so rows
    // don't balloon on TV. The window fades and scales in.
    Box(
        modifier = Modifier.fillMaxSize().padding(32.dp).padding(top = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Remembered once per page, so the LaunchedEffect keyed on it runs a single time on entry
        // rather than on every recomposition.
        val enterFocus = remember { FocusRequester() }
        androidx.compose.foundation.layout.BoxWithConstraints(
            modifier = Modifier.fillMaxHeight().widthIn(max = 860.dp),
        ) {
            // A transition state that starts false with target true makes the enter animation play
            // on first composition. A plain visible = true would show the window at once without
            // animating.
            AnimatedVisibility(
                visibleState = remember { MutableTransitionState(false).apply { targetState = true } },
                enter = FullScreenEnter,
                exit = FullScreenExit,
                modifier = Modifier.fillMaxHeight().widthIn(max = 860.dp),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .widthIn(max = 860.dp)
                        .onKeyEvent { e ->
                            if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                            // Only KeyDown is handled, so the matching KeyUp passes on. Back or
                            // Escape that reaches this column unconsumed from a focused child
                            // closes the page and is consumed. Every other key returns false for
                            // the list or parents to handle.
                            if (e.key == Key.Back || e.key == Key.Escape) {
                                onClose()
                                true
                            } else {
                                false
                            }
                        },
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        text = title,
                        style = HeroTitleStyle,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // An empty subtitle adds no child, so spacedBy inserts no extra 12dp gap
                    // between the title and the list.
                    if (subtitle.isNotEmpty()) {
                        Text(
                            text = subtitle,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The list receives enterFocus and must attach it to a focusable child. The
                    // effect below requests focus on it after the first frame, which lands the
                    // remote on that child.
                    list(enterFocus)
                }
            }
            // Take focus one frame after mount, so the remote lands in the window rather than the
            // dimmed grid behind the backdrop.
            LaunchedEffect(enterFocus) { androidx.compose.runtime.withFrameNanos {}; enterFocus.requestFocus() }
        }
    }
}
