package com.telronix.ui.components

import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import com.telronix.ui.nav.BackHandler
import kotlin.time.Duration.Companion.milliseconds

/**
 * Named focus jumps to registered [Spot]s, grouped by [Edge].
 *
 * Spots are added and removed as they appear and disappear; when a focused
 * Spot goes away, focus is handed back to where [enter] came from, or to
 * [returnPoint], or deferred via [giveBack] when that fails.
 */
object TvReach {
    enum class Edge { Top, Bottom }

    private val spots = mutableStateListOf<Spot>()

    /** Fallback focus target when no explicit origin is given. */
    internal var returnPoint: FocusRequester? = null

    /** The target [enter] came from, so removing the Spot returns to it. */
    private var leaveTo: FocusRequester? = null

    /** Bumped when handing focus back has to be retried later. */
    private val giveBackState = mutableIntStateOf(0)
    internal var giveBack: Int
        get() = giveBackState.intValue
        private set(value) {
            giveBackState.intValue = value
        }

    private var giveBackTo: FocusRequester? = null

    fun shown(edge: Edge): Boolean = spots.any { it.edge == edge }

    /**
     * Focus the most recently added Spot on [edge]. Saves the focused child
     * of [from] (or [returnPoint]) and remembers it so removing the Spot
     * returns there.
     */
    fun enter(edge: Edge, from: FocusRequester? = null): Boolean {
        val spot = spots.lastOrNull { it.edge == edge } ?: return false
        val back = from ?: returnPoint
        // Saved before the jump, while the child under back still holds focus; afterwards the Spot
        // has it.
        keep(back)
        // An exception counts as no jump, and leaveTo is set only when focus moved, so a failed
        // jump keeps the earlier origin.
        val went = runCatching { spot.focus.requestFocus() }.getOrDefault(false)
        if (went) leaveTo = back
        return went
    }

    internal fun add(spot: Spot) { spots.add(spot) }

    internal fun remove(spot: Spot, hadIt: Boolean) {
        spots.remove(spot)
        // leaveTo is cleared on every removal, even when the removed Spot was not focused.
        val back = takeLeaveTo() ?: returnPoint
        if (hadIt) giveBackTo(back)
    }

    internal fun giveBackTo(to: FocusRequester?) {
        // A null target or a failed restore both defer, bumping giveBack so an observer can retry
        // later.
        if (to == null || !to.putBack()) later(to)
    }

    /** Save the focused child under [at], ignoring any failure. */
    internal fun keep(at: FocusRequester?) { runCatching { at?.saveFocusedChild() } }

    internal fun FocusRequester.putBack(): Boolean =
        runCatching { restoreFocusedChild() || requestFocus() }.getOrDefault(false)

    internal fun takeLeaveTo(): FocusRequester? = leaveTo.also { leaveTo = null }

    private fun later(to: FocusRequester?) {
        giveBackTo = to
        giveBack++
    }

    /** Restore the pending target, or move focus into the content if that fails. */
    internal fun giveBackNow(manager: FocusManager) {
        val to = giveBackTo
        giveBackTo = null
        val went = to?.putBack() ?: false
        // With no pending target or a failed restore, focus moves into the content instead.
        if (!went) manager.moveFocus(FocusDirection.Enter)
    }

    class Spot(val edge: Edge, val focus: FocusRequester)
}

private val ARROWS: Set<FocusDirection> =
    setOf(FocusDirection.Up, FocusDirection.Down, FocusDirection.Left, FocusDirection.Right)

internal val JUST_LOST = 250.milliseconds

/**
 * Goes on the page root: focus waiting to be handed back is handed back after one frame; Up and
 * Down move focus into an edge bar while it is shown.
 */
@Composable
fun Modifier.tvReachRoot(): Modifier {
    if (isTouch()) return this
    val manager = LocalFocusManager.current
    val ask = TvReach.giveBack
    // This reruns whenever giveBack changes; 0 means nothing is waiting to be handed back.
    LaunchedEffect(ask) {
        if (ask == 0) return@LaunchedEffect
        // Wait one frame for the layout to settle before handing focus back
        withFrameNanos { }
        TvReach.giveBackNow(manager)
    }
    return onKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
        val edge = when (event.key) {
            Key.DirectionUp -> TvReach.Edge.Top
            Key.DirectionDown -> TvReach.Edge.Bottom
            else -> return@onKeyEvent false
        }
        if (!TvReach.shown(edge)) return@onKeyEvent false
        // If plain focus movement can't reach the shown bar, it is entered directly. The key
        // counts as handled only if one of them succeeds.
        manager.moveFocus(if (edge == TvReach.Edge.Top) FocusDirection.Up else FocusDirection.Down) ||
            TvReach.enter(edge)
    }
}

/** Records this cell as the return point when it gains focus. */
fun Modifier.tvReturnPoint(requester: FocusRequester): Modifier =
    onFocusChanged { if (it.hasFocus) TvReach.returnPoint = requester }

/** An edge bar reachable from the content by arrow keys; Back or a step inward hands focus back. */
@Composable
fun Modifier.tvReachable(
    edge: TvReach.Edge,
    onHeld: (Boolean) -> Unit = {},
): Modifier {
    if (isTouch()) return this
    val focus = remember { FocusRequester() }
    val manager = LocalFocusManager.current
    val spot = remember(edge) { TvReach.Spot(edge, focus) }
    var held by remember { mutableStateOf(false) }
    val gate = remember { Gate() }
    DisposableEffect(spot) {
        TvReach.add(spot)
        onDispose { TvReach.remove(spot, gate.hadIt()) }
    }

    // Leaving the bar: focus goes back to the recorded cell first, and if it can't, one step inward
    val leave = {
        val back = TvReach.takeLeaveTo() ?: TvReach.returnPoint
        gate.open = true
        val went = if (back != null) with(TvReach) { back.putBack() } else false
        if (!went) {
            // The gate is still open here, so onExit lets this inward step leave the bar.
            manager.moveFocus(if (edge == TvReach.Edge.Top) FocusDirection.Down else FocusDirection.Up)
        }
        gate.open = false
    }
    // Back is handled only while the bar holds focus.
    BackHandler(held, leave)

    return focusRequester(focus)
        .onFocusChanged {
            gate.focus(it.hasFocus)
            if (held != it.hasFocus) {
                held = it.hasFocus
                onHeld(it.hasFocus)
            }
        }
        .onKeyEvent { event -> reachableKey(event, edge, manager, gate, leave) }
        .focusProperties {
            // Arrow keys never move focus into the bar; only other focus requests can enter it.
            onEnter = {
                if (requestedFocusDirection in ARROWS) cancelFocusChange()
            }
            // With the gate shut, arrows can't take focus out of the bar; a try to leave is only noted
            onExit = {
                if (!gate.open && requestedFocusDirection in ARROWS) {
                    gate.triedOut = true
                    cancelFocusChange()
                }
            }
        }
        .focusGroup()
}

/**
 * Keeps focus inside this group: on entry it goes to [first], and when the page leaves, focus is
 * handed back to the earlier return point.
 */
@Composable
fun Modifier.tvHoldsFocus(first: FocusRequester): Modifier {
    if (isTouch()) return this
    val manager = LocalFocusManager.current
    // Captured once at first composition, so later changes to returnPoint don't change what is
    // handed back.
    val back = remember { TvReach.returnPoint }
    val gate = remember { Gate() }
    LaunchedEffect(Unit) {
        TvReach.keep(back)
        // requestFocus can throw if the requester isn't attached yet; that failure is ignored.
        runCatching { first.requestFocus() }
    }
    DisposableEffect(Unit) {
        onDispose {
            // Focus is handed back only if this group held it.
            if (gate.hadIt()) TvReach.giveBackTo(back)
        }
    }

    return onFocusChanged { gate.focus(it.hasFocus) }
        .onKeyEvent { event ->
            val direction = arrow(event) ?: return@onKeyEvent false
            if (event.type == KeyEventType.KeyDown) manager.moveFocus(direction)
            true
        }
        .focusProperties {
            onExit = {
                if (requestedFocusDirection in ARROWS) cancelFocusChange()
            }
        }
        .focusGroup()
}

private fun arrow(event: KeyEvent): FocusDirection? = when (event.key) {
    Key.DirectionUp -> FocusDirection.Up
    Key.DirectionDown -> FocusDirection.Down
    Key.DirectionLeft -> FocusDirection.Left
    Key.DirectionRight -> FocusDirection.Right
    else -> null
}

/**
 * Arrow keys inside the bar: inward leaves it; any other direction that is not outward also leaves
 * when it can't move within the bar (or tries to leave it).
 */
private fun reachableKey(
    event: KeyEvent,
    edge: TvReach.Edge,
    manager: FocusManager,
    gate: Gate,
    leave: () -> Unit,
): Boolean {
    val direction = arrow(event) ?: return false
    // Arrow key-ups are consumed too, so only key-down acts and nothing else sees half a press.
    if (event.type != KeyEventType.KeyDown) return true
    val outward = if (edge == TvReach.Edge.Top) FocusDirection.Up else FocusDirection.Down
    val inward = if (edge == TvReach.Edge.Top) FocusDirection.Down else FocusDirection.Up
    if (direction == inward) {
        leave()
        return true
    }
    // Cleared before the move, so only the onExit of this move can set it.
    gate.triedOut = false
    val moved = manager.moveFocus(direction)
    // A move that fails or that onExit blocked from leaving the bar sends focus back to the
    // content. Pushing outward only stays put.
    if ((!moved || gate.triedOut) && direction != outward) {
        leave()
    }
    return true
}
