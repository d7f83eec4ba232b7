/*
 * Shows a floating back-to-top button over a lazy list or grid, only on touch devices. Two public
 * overloads turn a LazyGridState or LazyListState into lambdas for position, visible row count,
 * scroll activity and scrolling, then pass them to one private composable. That composable follows
 * the scroll position through a snapshotFlow and shows the button once the user has climbed far
 * enough up. It hides the button near the top, after the list has been idle, or on tap, and lifts
 * it clear of the navigation bar or bottom chrome. A tap sets a flag so that its own scroll back
 * is not counted as user climbing.
 */
package com.telronix.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.floatingBorder

import kotlin.math.max

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Diameter of the circular button; the 4.dp padding applied earlier in its modifier chain sits
 * outside this size.
 */
private val SIZE = 48.dp

/** How far the list has to climb before the button shows. */
private val NUDGE = 24.dp

/** Rows the list must be past before the button is offered. */
private const val MIN_ITEMS = 4

/** How long the button stays once scrolling stops. */
private const val IDLE_MS = 2_500L

/**
 * The bottom-center floating button that jumps back to the top of a long list.
 */
@Composable
fun BoxScope.ScrollToTop(
    state: LazyGridState,
    modifier: Modifier = Modifier,
    bottom: Dp = 16.dp,
) = ScrollToTop(
    position = { state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset },
    screenful = { state.layoutInfo.visibleItemsInfo.size },
    scrolling = { state.isScrollInProgress },
    jump = { state.scrollToItem(it) },
    glide = { state.animateScrollToItem(it) },
    modifier = modifier,
    bottom = bottom,
    owner = state,
)

/**
 * Same adapter as the grid overload; the state is also passed as owner so FastScrollHeld can be
 * asked about this particular list.
 */
@Composable
fun BoxScope.ScrollToTop(
    state: LazyListState,
    modifier: Modifier = Modifier,
    bottom: Dp = 16.dp,
) = ScrollToTop(
    position = { state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset },
    screenful = { state.layoutInfo.visibleItemsInfo.size },
    scrolling = { state.isScrollInProgress },
    jump = { state.scrollToItem(it) },
    glide = { state.animateScrollToItem(it) },
    modifier = modifier,
    bottom = bottom,
    owner = state,
)

/**
 * Plain lambdas let list and grid share one implementation; owner only serves as the key for
 * FastScrollHeld.
 */
@Composable
private fun BoxScope.ScrollToTop(
    position: () -> Pair<Int, Int>,
    screenful: () -> Int,
    scrolling: () -> Boolean,
    jump: suspend (Int) -> Unit,
    glide: suspend (Int) -> Unit,
    modifier: Modifier,
    bottom: Dp,
    owner: Any,
) {
    // Only touch devices get the button.
    if (!isTouch()) return
    val s = LocalStrings.current
    // Scope tied to this composition, used to run the tap's scroll back to the top.
    val scope = rememberCoroutineScope()
    var shown by remember { mutableStateOf(false) }
    // Set while a tap's return to the top runs, so that scrolling is not read as the user's.
    var returning by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Converted once to pixels so it can be compared with scroll offsets, which are in pixels.
    val nudge = with(density) { NUDGE.toPx() }
    val navigationBar = WindowInsets.navigationBars.getBottom(density)
    // Gap between the bottom of this box and the bottom of the window.
    var above by remember { mutableStateOf(0f) }
    // Invisible box filling the parent; its root bounds give the gap below it, e.g. window height
    // 2000px and box bottom 1900px make above 100px.
    Box(
        Modifier
            .matchParentSize()
            .onGloballyPositioned { above = it.findRootCoordinates().size.height - it.boundsInRoot().bottom },
    )
    // With a 48px navigation bar, 120px chrome and above of 100px, lift is 20px converted to dp;
    // if above exceeds both, lift is 0.
    val chrome = with(density) { LocalBottomChrome.current.toPx() }
    // Clear the taller of the navigation bar and the bottom chrome, less the gap the box already leaves.
    val lift = with(density) { (max(navigationBar.toFloat(), chrome) - above).coerceAtLeast(0f).toDp() }
    // Keyed on Unit, so it runs once for the life of the composition and compares each new
    // position with the previous one.
    LaunchedEffect(Unit) {
        var last = position()
        var climbed = 0f
        snapshotFlow(position).collect { now ->
            if (returning) {
                // Keep last current and zero the climb, so the tap's own upward scroll cannot show
                // the button again.
                last = now
                climbed = 0f
                return@collect
            }
            val (index, offset) = now
            val (lastIndex, lastOffset) = last
            last = now
            // Moving up by whole items counts as a full nudge, moving up within the same item adds
            // the pixel difference, and any downward move resets to zero. For example, at a
            // density of 3 the nudge is 72px, so offset 100 to 40 adds 60, then 40 to 20 adds 20,
            // reaching 80 and showing the button.
            climbed = when {
                index < lastIndex -> climbed + nudge
                // The equal case adds nothing, so a repeated position keeps the climb instead of
                // clearing it.
                index == lastIndex && offset <= lastOffset -> climbed + (lastOffset - offset)
                else -> 0f
            }
            // The button is hidden within the first screenful, or the first four rows if fewer are
            // visible. With 6 rows visible, indexes 0 to 5 hide it.
            if (index < maxOf(screenful(), MIN_ITEMS)) shown = false
            else if (climbed >= nudge) shown = true
        }
    }
    // Hide once the list has been still for a while.
    LaunchedEffect(shown) {
        if (!shown) return@LaunchedEffect
        // collectLatest cancels the pending delay when scrolling resumes, so the timer restarts
        // each time the list stops. When shown turns false, the effect restarts and returns at
        // once.
        snapshotFlow(scrolling).collectLatest { moving ->
            if (!moving) {
                delay(IDLE_MS)
                shown = false
            }
        }
    }
    // Stays hidden while FastScrollHeld reports this owner as held, even when shown is true.
    AnimatedVisibility(
        visible = shown && !FastScrollHeld.isHeld(owner),
        modifier = modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = lift + bottom),
        enter = fadeIn(Motion.standard(Motion.Fast)) + scaleIn(Motion.standard(Motion.Normal), initialScale = 0.8f) +
            slideInVertically(Motion.standard(Motion.Normal)) { it / 2 },
        exit = fadeOut(Motion.standard(Motion.Fast)) +
            scaleOut(Motion.standard(Motion.Fast), targetScale = 0.8f) +
            slideOutVertically(Motion.standard(Motion.Fast)) { it / 2 },
    ) {
        IconTip(s.commonBackToTop) {
            Box(
                modifier = Modifier
                    .padding(4.dp)
                    .shadow(6.dp, CircleShape)
                    .clip(CircleShape)
                    .background(FloatingTone.menu)
                    .border(floatingBorder(), CircleShape)
                    .clickable(
                        role = Role.Button,
                        onClick = {
                            shown = false
                            returning = true
                            scope.launch {
                                try {
                                    // Jump most of the way, then glide the last screenful.
                                    val near = screenful()
                                    // Jump to one screenful below the top only when further down
                                    // than that. Glide then animates to 0, so the animation covers
                                    // about one screenful; at index 200 with 8 rows visible, it
                                    // jumps to 8 and then glides.
                                    if (position().first > near) jump(near)
                                    glide(0)
                                } finally {
                                    // Runs even if the scroll is cancelled, so scroll tracking
                                    // always resumes.
                                    returning = false
                                }
                            }
                        },
                    )
                    .semantics { contentDescription = s.commonBackToTop }
                    .size(SIZE),
                contentAlignment = Alignment.Center,
            ) {
                // No description here because the enclosing Box's semantics already carries the
                // label.
                Icon(
                    imageVector = TmIcons.chevronUp,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Tone.text,
                )
            }
        }
    }
}
