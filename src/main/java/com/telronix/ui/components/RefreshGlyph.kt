/*
 * Draws the refresh icon and turns it in whole turns through an Animatable angle that the graphics
 * layer reads. Each kick on the RefreshSpin gives one eased turn. While spinning stays true,
 * further linear turns follow until it turns false, and then the angle snaps back to zero. No
 * animation runs when either reduced-motion source is true.
 */
package com.telronix.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.rememberReducedMotion

private const val TURN = 360f
private const val TURN_MS = 650
private const val LOOP_MS = 800

@Composable
fun rememberRefreshSpin(): RefreshSpin = remember { RefreshSpin() }

@Composable
fun RefreshGlyph(
    spin: RefreshSpin,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    spinning: Boolean = false,
    tint: Color = LocalContentColor.current,
) {
    val reduced = rememberReducedMotion() || Motion.reduced
    // The angle keeps growing across turns instead of wrapping, so targets climb (360, 720, …)
    // until the reset to zero.
    val angle = remember { Animatable(0f) }
    // Read inside the loop, so each turn sees the current spinning value rather than the one
    // captured at launch.
    val stillRunning by rememberUpdatedState(spinning)

    LaunchedEffect(spin.kicks, spinning) {
        // The nonzero-angle check lets a turn cut short by a restarted effect finish, even with no
        // kicks and spinning false.
        if (!reduced && (spin.kicks != 0 || spinning || angle.value != 0f)) {
            var first = true
            while (true) {
                val more = stillRunning
                // Advance to the next whole turn.
                val target = (angle.value / TURN).toInt() * TURN + TURN
                // The first turn eases over 650 ms; later turns while spinning are linear 800 ms
                // so loops join without a visible pause.
                angle.animateTo(
                    targetValue = target,
                    animationSpec = tween(
                        durationMillis = if (more && !first) LOOP_MS else TURN_MS,
                        easing = if (more && !first) LinearEasing else FastOutSlowInEasing,
                    ),
                )
                first = false
                if (!stillRunning) {
                    // Every target is a whole turn, so resetting to 0 looks unchanged and restarts
                    // counting from zero.
                    angle.snapTo(0f)
                    break
                }
            }
        }
    }

    Icon(
        imageVector = TmIcons.refresh,
        contentDescription = contentDescription,
        modifier = modifier.graphicsLayer { rotationZ = angle.value },
        tint = tint,
    )
}
