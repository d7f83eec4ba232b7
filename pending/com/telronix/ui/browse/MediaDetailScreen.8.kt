package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import com.telronix.data.MediaItem
import com.telronix.data.SeriesShelf
import com.telronix.online.MetaInfo
import com.telronix.online.MetaKind
import com.telronix.ui.components.FloatingChrome
import com.telronix.ui.components.FloatingRoundButton
import com.telronix.ui.components.IconTip
import com.telronix.ui.components.TipSide
import com.telronix.ui.components.isTouch
import com.telronix.ui.components.usesFloatingChrome
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import kotlinx.coroutines.launch

@Composable
fun PageDiscButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    /** The page's primary action — gets the bigger disc. */
    prominent: Boolean = false,
) {
    if (usesFloatingChrome()) {
        // Size only: primary gets the big disc.
        FloatingRoundButton(
            icon = icon,
            contentDescription = label,
            onClick = onClick,
            modifier = modifier,
            size = if (prominent) FloatingChrome.pageButton else FloatingChrome.button,
            iconSize = if (prominent) FloatingChrome.pageButtonIcon else FloatingChrome.buttonIcon,
            active = active,
        )
        // Return here so the plain disc is never drawn as well.
        return
    }
    // Only non-touch devices get the focus ring.
    val tv = !isTouch()
    // The same source feeds clickable and the focus-visible state, so clicks and focus are tracked
    // together.
    val source = remember { MutableInteractionSource() }
    val focused by collectIsFocusVisibleAsState(source)
    // Focus outranks active, so a focused active button shows the focus colours.
    val fill = when {
        focused -> Tone.focusFill
        active -> Tone.hero
        else -> Color.Black.copy(alpha = 0.55f)
    }
    val tint = when {
        focused -> Tone.onFocusFill
        active -> Tone.onHero
        else -> Color.White
    }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        IconTip(label, side = TipSide.Below) {
            Box(
                modifier = Modifier
                    .then(if (tv) TvUi.focusable(TvShape.Disc) else Modifier)
                    .clip(Shapes.HeroDisc)
                    .background(fill)
                    .clickable(
                        interactionSource = source,
                        indication = null,
                        role = Role.Button,
                        onClick = onClick,
                    )
                    .semantics { selected = active }
                    .padding(Metrics.Page.discPad),
            ) {
                Icon(
                    icon,
                    contentDescription = label,
                    tint = tint,
                    modifier = Modifier.size(Metrics.Card.icon),
                )
            }
        }
    }
}

@Composable
fun episodesButton(
    item: MediaItem,
    meta: MetaInfo?,
    target: BringIntoViewRequester,
): (() -> Unit)? {
    // Cached per item id, so a different item reusing the same id keeps the old answer until the
    // id changes.
    val episode = remember(item.id) { SeriesShelf.episodeOf(item).episode != null }
    // Null tells the caller to omit the button. This happens unless the item is itself an episode
    // or the metadata marks it as a show, and null metadata counts as not a show.
    if (!episode && meta?.kind != MetaKind.Show) return null
    val scope = rememberCoroutineScope()
    // Keyed on scope and target so the callback keeps one identity across recompositions.
    // bringIntoView suspends, hence the launch.
    return remember(scope, target) { { scope.launch { target.bringIntoView() } } }
}
