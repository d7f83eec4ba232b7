package com.telronix.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.floatingBorder
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlin.math.max
import kotlin.math.roundToInt

// A trailing-edge fast scroller for lazy lists and grids: a handle that shows while the
// list scrolls, while it is held or while the edge is hovered, and scrolls the list as it
// is dragged.

// How many screens deep a list must be before the scroller is offered.
private const val LONG_SCREENS = 3f

// How long the handle stays shown after scrolling, holding and hovering have stopped.
private const val IDLE_MS = 1500L

// Scale of the handle while pressed.
private const val PRESS_GROW = 1.12f

// Dimensions.
private val HANDLE_HEIGHT = 48.dp
private val HANDLE_WIDTH = 28.dp
// Width of the touch target around the handle.
private val TOUCH_WIDTH = 48.dp
// Chevron size within the handle.
private val CHEVRON = 20.dp
// Width of the hover strip along the trailing edge.
private val EDGE_STRIP = 32.dp
private val BUBBLE_GAP = 8.dp
// Bubble geometry: at least a square of this height, growing with the label up to the max width.
private val BUBBLE_HEIGHT = 40.dp
private val BUBBLE_MAX_WIDTH = 220.dp

/** Test tag on the visible scroller. */
const val FAST_SCROLLER_TAG = "fast-scroller"

/**
 * Edge fast scrolling for a lazy grid. On a long grid a handle shows at the trailing edge while
 * the grid scrolls, while the handle is held or while the edge is hovered; dragging it scrolls the
 * grid and, given [label], shows a bubble with the first label found among the visible keys.
 * Without touch input, or on a short grid, [whenShort] is shown instead.
 */
@Composable
fun BoxScope.FastScroller(
    state: LazyGridState,
    modifier: Modifier = Modifier,
    label: ((Any) -> String?)? = null,
    top: Dp = 8.dp,
    bottom: Dp = 8.dp,
    whenShort: (@Composable BoxScope.() -> Unit)? = null,
) {
    val content = remember(state) { GridTarget(state) }
    FastScrollerContent(content, state, modifier, label, top, bottom, whenShort)
}

/** [FastScroller] for a [LazyListState]. */
@Composable
fun BoxScope.FastScroller(
    state: LazyListState,
    modifier: Modifier = Modifier,
    label: ((Any) -> String?)? = null,
    top: Dp = 8.dp,
    bottom: Dp = 8.dp,
    whenShort: (@Composable BoxScope.() -> Unit)? = null,
) {
    val content = remember(state) { ListTarget(state) }
    FastScrollerContent(content, state, modifier, label, top, bottom, whenShort)
}

@Composable
private fun BoxScope.FastScrollerContent(
    content: FastScrollTarget,
    owner: Any,
    modifier: Modifier,
    label: ((Any) -> String?)?,
    top: Dp,
    bottom: Dp,
    whenShort: (@Composable BoxScope.() -> Unit)?,
) {
    // "Long" means the list is more than a few screens deep.
    val long by remember(content) {
        derivedStateOf {
            // A list counts as long only past LONG_SCREENS screens, e.g. 400 lines with 30 visible
            // is about 13 screens. The floor of 1 avoids dividing by zero before anything is
            // measured, and missing metrics count as short.
            content.metrics()?.let { it.lines / it.visibleLines.coerceAtLeast(1f) > LONG_SCREENS } ?: false
        }
    }
    // Without touch input the fast scroller is not offered.
    if (!isTouch()) {
        // Without touch, only the fallback is composed, with no effects or handle.
        whenShort?.invoke(this)
        return
    }
    // A short list still sets up the state below, but the strip and handle stay gated on long, so
    // they appear once the list grows.
    if (!long) whenShort?.invoke(this)

    val density = LocalDensity.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val lessMotion = rememberLessMotion()
    val haptics = rememberHaptics()
    val labelOf by rememberUpdatedState(label)

    var grabbed by remember { mutableStateOf(false) }
    var hovered by remember { mutableStateOf(false) }
    var shown by remember { mutableStateOf(false) }
    // The handle's pixel top while dragging, else null (the handle follows the scroll).
    var dragTop by remember { mutableStateOf<Float?>(null) }
    // Height of the scroller region.
    var region by remember { mutableFloatStateOf(0f) }
    val handlePx = with(density) { HANDLE_HEIGHT.toPx() }
    // Handle travel: its top stays inside the region, so the bottom is never cut off.
    val travel = max(region - handlePx, 1f)
    // The pointer handler and the snapshot flow are keyed only on content, so they read travel
    // through this state to see resizes without restarting.
    val travelPx by rememberUpdatedState(travel)
    // Where the handle was last placed, read when a drag starts.
    val placedTop = remember { floatArrayOf(0f) }

    // Show while scrolling, held or hovered; hide once all have stopped for IDLE_MS.
    LaunchedEffect(content) {
        // collectLatest cancels a pending delay when activity resumes, so the handle hides only
        // after IDLE_MS of uninterrupted idleness.
        snapshotFlow { content.scrolling || grabbed || hovered }.collectLatest { active ->
            if (active) {
                shown = true
            } else {
                delay(IDLE_MS)
                shown = false
            }
        }
    }
    // Follow the finger: convert the travel fraction to a list position and scroll there.
    LaunchedEffect(content) {
        // dragTop is clamped to 0..travel, so the fraction stays in 0..1; with dragTop 252 of 504
        // the list goes to 0.5. Null means no drag, and filterNotNull then leaves the list alone.
        snapshotFlow { dragTop?.let { it / travelPx } }
            .filterNotNull()
            .collect { fraction -> content.scrollTo(fraction) }
    }
    // Report whether the scroller of this list is held.
    LaunchedEffect(owner) {
        // Reports are keyed by owner, so each list's hold state stays separate.
        snapshotFlow { grabbed }.collect { FastScrollHeld.set(owner, it) }
    }
    // If the scroller leaves composition mid-drag, this still reports release, so the hold never
    // stays set.
    DisposableEffect(owner) { onDispose { FastScrollHeld.set(owner, false) } }

    // Distance from the region's bottom to the root's bottom.
    var above by remember { mutableFloatStateOf(0f) }
    // Lift the region clear of the navigation bar or the bottom chrome, whichever is taller,
    // minus what already lies below the region.
    val barBottom = WindowInsets.navigationBars.getBottom(density)
    val chromeBottom = with(density) { LocalBottomChrome.current.toPx() }
    // Example: a 48px bar, a 160px chrome and 100px already below the region give a 60px lift. The
    // clamp keeps the lift from going negative when the region already sits high enough.
    val lift = with(density) { (max(barBottom.toFloat(), chromeBottom) - above).coerceAtLeast(0f).toDp() }
    Box(
        modifier
            .matchParentSize()
            .onGloballyPositioned { above = it.findRootCoordinates().size.height - it.boundsInRoot().bottom }
            .padding(top = top, bottom = bottom + lift)
            .onSizeChanged { region = it.height.toFloat() },
        contentAlignment = Alignment.TopStart,
    ) {
        // The hover strip along the trailing edge.
        if (long) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .fillMaxHeight()
                    .width(EDGE_STRIP)
                    .then(EdgeHoverElement { hovered = it }),
            )
        }

        // Place the group from the handle's travel alone, so the bubble beside it never
        // moves the handle.
        val groupPlacement = Modifier
            .align(Alignment.TopEnd)
            .offset {
                // Outside a drag, the handle follows scroll progress across the travel. The clamp
                // keeps the top inside the region even if progress or dragTop overshoots.
                val at = (dragTop ?: ((content.metrics()?.progress ?: 0f) * travel))
                    .coerceIn(0f, travel)
                    .roundToInt()
                // This is a plain array, not state, so recording the placement during layout
                // triggers no recomposition. A drag reads it to start from where the handle is
                // drawn.
                placedTop[0] = at.toFloat()
                IntOffset(0, at)
            }
        // Also checking grabbed shows the handle on the very first frame of a press, before the
        // idle flow has set shown.
        AnimatedVisibility(
            visible = long && (shown || grabbed),
            modifier = groupPlacement,
            enter = if (lessMotion) fadeIn(Motion.standard(Motion.Fast)) else fadeIn(Motion.standard(Motion.Fast)) +
                slideInHorizontally(Motion.standard(Motion.Normal)) { if (rtl) -it / 2 else it / 2 },
            exit = if (lessMotion) fadeOut(Motion.standard(Motion.Normal)) else fadeOut(Motion.standard(Motion.Normal)) +
                slideOutHorizontally(Motion.standard(Motion.Normal)) { if (rtl) -it / 2 else it / 2 },
        ) {
            // Bubble to the handle's leading side, handle at the edge.
            Row(
                Modifier.clearAndSetSemantics { testTag = FAST_SCROLLER_TAG },
                horizontalArrangement = Arrangement.spacedBy(BUBBLE_GAP),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label only during a drag: the first visible key that has one.
                val key = labelOf?.takeIf { grabbed && dragTop != null }
                    ?.let { fn -> content.visibleKeys().firstNotNullOfOrNull(fn) }
                // Hold the last text while the bubble animates away so it never blanks out.
                var letter by remember { mutableStateOf("") }
                // This is assigned during composition, so it keeps the last non-null label while
                // key is null and the bubble fades out.
                if (key != null) letter = key

                AnimatedVisibility(
                    visible = key != null,
                    enter = fadeIn(Motion.standard(Motion.Fast)) +
                        if (lessMotion) fadeIn() else scaleIn(Motion.standard(Motion.Fast), initialScale = 0.85f),
                    exit = fadeOut(Motion.standard(Motion.Fast)) +
                        if (lessMotion) fadeOut() else scaleOut(Motion.standard(Motion.Fast), targetScale = 0.85f),
                ) { Bubble(letter) }

                val handlePress = Modifier
                    .size(TOUCH_WIDTH, HANDLE_HEIGHT)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .pointerInput(content) {
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            // Consuming the down keeps the list underneath from also treating the
                            // press as a scroll or click.
                            down.consume()
                            grabbed = true
                            haptics(Haptic.LongPress)
                            // Start from where the handle sits, so it never jumps to meet the finger.
                            val start = placedTop[0]
                            var moved = 0f
                            drag(down.id) { change ->
                                change.consume()
                                // Summing deltas makes the drag relative to the handle's start
                                // rather than the finger's absolute position. The clamp stops the
                                // handle at either end of the travel.
                                moved += change.position.y - change.previousPosition.y
                                dragTop = (start + moved).coerceIn(0f, travelPx)
                            }
                            // When the pointer is lifted or the drag ends, the handle releases and
                            // goes back to following scroll progress.
                            grabbed = false
                            dragTop = null
                        }
                    }
                // The 48dp touch target is wider than the 28dp tab, which is drawn against the
                // trailing edge.
                Box(handlePress, contentAlignment = Alignment.CenterEnd) {
                    ScrollerHandle(pressed = grabbed, rtl = rtl, reduce = lessMotion)
                }
            }
        }
    }
}

/**
 * The draggable handle: an edge tab with a chevron pair. Pressing accents the fill and,
 * unless motion is reduced, grows it.
 */
@Composable
private fun ScrollerHandle(pressed: Boolean, rtl: Boolean, reduce: Boolean) {
    val fill by animateColorAsState(
        if (pressed) Tone.accent else FloatingTone.menu,
        Motion.standard(Motion.Fast), label = "fastScrollFill",
    )
    val onFill by animateColorAsState(
        if (pressed) Tone.onAccent else Tone.text,
        Motion.standard(Motion.Fast), label = "fastScrollInk",
    )
    // The handle grows quickly on press and uses a separate spec on release. With motion reduced,
    // it stays at 1.
    val grow by animateFloatAsState(
        if (pressed && !reduce) PRESS_GROW else 1f,
        if (pressed) tween(75) else Micro.release(), label = "fastScrollGrow",
    )
    val shape = EdgeTabShape
    // Scale only the drawn tab, around its trailing edge at the vertical centre; the touch
    // target stays fixed.
    Column(
        modifier = Modifier
            .graphicsLayer {
                // Scaling in the graphics layer leaves layout and the touch target unchanged.
                scaleX = grow; scaleY = grow
                // The origin sits at the trailing edge, which is x 0 in RTL, so the tab grows
                // inward from the screen edge.
                transformOrigin = TransformOrigin(
                    if (rtl) 0f else 1f, 0.5f,
                )
            }
            .size(HANDLE_WIDTH, HANDLE_HEIGHT)
            .background(fill, shape)
            .border(floatingBorder(), shape)
            .padding(start = 4.dp),
        verticalArrangement = Arrangement.spacedBy((-7).dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The negative spacing above overlaps the two chevrons by 7dp to form a tight pair.
        Icon(TmIcons.chevronUp, null, Modifier.size(CHEVRON), tint = onFill)
        Icon(TmIcons.chevronDown, null, Modifier.size(CHEVRON), tint = onFill)
    }
}

/** The label bubble shown beside the handle while dragging. */
@Composable
private fun Bubble(text: String) {
    val shape = RoundedCornerShape(Corner.medium)
    // Grows with the label up to BUBBLE_MAX_WIDTH.
    Box(
        Modifier
            .heightIn(min = BUBBLE_HEIGHT)
            .widthIn(min = BUBBLE_HEIGHT, max = BUBBLE_MAX_WIDTH)
            .background(FloatingTone.dialog, shape)
            .border(floatingBorder(), shape)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text is a single line with an ellipsis, so a long label cannot grow the bubble past
        // BUBBLE_MAX_WIDTH or BUBBLE_HEIGHT.
        Text(
            text,
            color = Tone.text,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
