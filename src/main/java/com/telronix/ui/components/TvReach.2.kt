package com.telronix.ui.components

import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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

private val ARROWS: Set<FocusDirection> =
    setOf(FocusDirection.Up, FocusDirection.Down, FocusDirection.Left, FocusDirection.Right)

private val JUST_LOST = 250.milliseconds

/** 挂在页面根上：有待交还的焦点就等一帧后交还；上下键在边缘栏显示时把焦点送进栏。 */
@Composable
fun Modifier.tvReachRoot(): Modifier {
    if (isTouch()) return this
    val manager = LocalFocusManager.current
    val ask = TvReach.giveBack
    // This reruns whenever giveBack changes; 0 means nothing is waiting to be handed back.
    LaunchedEffect(ask) {
        if (ask == 0) return@LaunchedEffect
        // 等布局落定一帧再交还焦点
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

/** 获得焦点时把这格记作返回点。 */
fun Modifier.tvReturnPoint(requester: FocusRequester): Modifier =
    onFocusChanged { if (it.hasFocus) TvReach.returnPoint = requester }

/** 可从主内容用方向键够到的边缘栏；按返回或朝里走时把焦点交还。 */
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

    // 离开栏：先交还给记下的那格，交不了就朝里走一步
    val leave = {
        val back = TvReach.takeLeaveTo() ?: TvReach.returnPoint
        gate.open = true
        val went = if (back != null) TvReach.putBack(back) else false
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
            // 门没开时不让方向键把焦点带出栏，只记下试过往外走
            onExit = {
                if (!gate.open && requestedFocusDirection in ARROWS) {
                    gate.triedOut = true
                    cancelFocusChange()
                }
            }
        }
        .focusGroup()
}

/** 把焦点压在这一组里：进来时聚到 [first]，离开页面时交还原来的返回点。 */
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

/** 栏内方向键：朝里走即离开；其余方向在栏内走不动（或试图出栏）且不是朝外时也离开。 */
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
