package com.telronix.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.rememberReducedMotion
import kotlinx.coroutines.delay

object Micro {

    const val PressScale = 0.92f

    const val PillPressScale = 0.97f

    const val PopScale = 1.25f

    const val UnpopScale = 0.85f

    const val StaggerMs = 40

    const val StaggerMax = 6

    /**
     * Volatile so writes are seen by readers on other threads.
     */
    @Volatile
    var haptics: Boolean = true

    fun <T> release(): SpringSpec<T> =
        spring(dampingRatio = 0.5f, stiffness = 1500f)

    /**
     * Reduced motion keeps scale at 1 whether or not pressed.
     */
    fun pressTarget(pressed: Boolean, reduced: Boolean, depth: Float = PressScale): Float =
        if (!reduced && pressed) depth else 1f

    val Rise = 12.dp

    /**
     * The index is clamped to 0..6, so the delay runs 0 to 240 ms.
     */
    fun staggerDelay(index: Int): Long =
        index.coerceIn(0, StaggerMax) * StaggerMs.toLong()
}

/** Returns a callback that plays the toggle-on or toggle-off haptic for the new state. */
@Composable
fun rememberToggleTick(): (Boolean) -> Unit {
    val play = rememberHaptics()
    // Keyed on the player so the callback is rebuilt if the haptics source changes.
    return remember(play) { { on -> play(if (on) Haptic.ToggleOn else Haptic.ToggleOff) } }
}

/** Returns a callback that plays a tick haptic, for stepper value changes. */
@Composable
fun rememberStepTick(): () -> Unit {
    val play = rememberHaptics()
    return remember(play) { { play(Haptic.Tick) } }
}

/**
 * Entry animation for list rows: the row fades in and rises by [Micro.Rise] after a
 * staggered delay computed from [index]. Pass [enabled]=false for rows that should
 * render at rest instead. Under [rememberLessMotion] the row is shown at rest.
 */
@Composable
fun Modifier.riseIn(index: Int = 0, enabled: Boolean = true): Modifier {
    val lessMotion = rememberLessMotion()
    val animate = enabled && !lessMotion
    // The start value is read only on first composition. If animation later turns on, progress is
    // already 1, so the row stays at rest.
    val progress = remember { Animatable(if (animate) 0f else 1f) }
    LaunchedEffect(animate) {
        if (!animate) {
            progress.snapTo(1f)
            return@LaunchedEffect
        }
        delay(Micro.staggerDelay(index))
        progress.animateTo(1f, tween(220, easing = Motion.Standard))
    }
    if (!animate) return this
    val riseDp = with(LocalDensity.current) { Micro.Rise.toPx() }
    return graphicsLayer {
        // Progress is read inside the layer block, so each frame updates the layer without
        // recomposing the row.
        val p = progress.value
        alpha = p
        // Translation is in pixels. At p = 0 the row sits a full rise below its place, at p = 0.5
        // half of it, and at p = 1 it is in place.
        translationY = (1f - p) * riseDp
    }
}

/**
 * [rememberReducedMotion] combined with the static [Motion.reduced] flag: the single
 * answer to whether micro-animations should run.
 */
@Composable
fun rememberLessMotion(): Boolean = rememberReducedMotion() || Motion.reduced

/**
 * Scales the element down to [depth] while [interactions] reports a press, and eases
 * back with [Micro.release] on release. The target comes from [Micro.pressTarget].
 */
@Composable
fun Modifier.pressScale(interactions: InteractionSource, depth: Float = Micro.PressScale): Modifier {
    val lessMotion = rememberLessMotion()
    val pressed by interactions.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = Micro.pressTarget(pressed, lessMotion, depth),
        animationSpec = if (pressed) tween(75) else Micro.release(),
        label = "press",
    )
    // A layer scale changes only drawing; layout size and touch area stay the same.
    return graphicsLayer { scaleX = scale; scaleY = scale }
}

/**
 * Icon whose content animates when [icon] changes and whose [tint] color transitions.
 * Under [rememberLessMotion] the swap is a plain crossfade without scaling.
 */
@Composable
fun SwapIcon(
    icon: ImageVector,
    tint: Color,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
) {
    val lessMotion = rememberLessMotion()
    // The tint is animated outside the content, so the outgoing and incoming icons both draw the
    // same current tint.
    val tintAnimated by animateColorAsState(tint, Motion.standard(Motion.Fast), label = "swapIconTint")
    AnimatedContent(
        targetState = icon,
        modifier = modifier,
        transitionSpec = {
            if (lessMotion) {
                fadeIn(Motion.standard(Motion.Fast)) togetherWith fadeOut(Motion.standard(Motion.Fast))
            } else {
                (fadeIn(Motion.standard(Motion.Fast)) + scaleIn(Motion.standard(Motion.Normal), initialScale = 0.6f))
                    .togetherWith(fadeOut(Motion.standard(Motion.Fast)) + scaleOut(Motion.standard(Motion.Fast), targetScale = 0.6f))
            }
        },
        label = "swapIcon",
    ) { shown ->
        Icon(shown, null, Modifier.size(size), tint = tintAnimated)
    }
}

/**
 * Filled/outline favourite star: on a change the icon pulses (grows when starred,
 * shrinks when unstarred) and springs back to its size, while the tint animates between
 * [on] and [off]. The first composition never plays, and nothing plays under
 * [rememberLessMotion].
 */
@Composable
fun StarIcon(
    starred: Boolean,
    filled: ImageVector,
    outline: ImageVector,
    on: Color,
    off: Color,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
) {
    val lessMotion = rememberLessMotion()
    val scale = remember { Animatable(1f) }
    // A plain remembered array rather than state, so clearing the flag never triggers
    // recomposition; it makes the effect skip its run on the initial composition.
    val first = remember { booleanArrayOf(true) }
    LaunchedEffect(starred) {
        if (first[0]) { first[0] = false; return@LaunchedEffect }
        // This runs after the first-run flag is cleared, so the scale simply stays at 1.
        if (lessMotion) return@LaunchedEffect
        // Restarting from rest matters because a quick second toggle cancels the running effect
        // mid-pulse; without the snap the next pulse would start from a partial scale.
        scale.snapTo(1f)
        scale.animateTo(if (starred) Micro.PopScale else Micro.UnpopScale, tween(105))
        scale.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 400f))
    }
    val tintAnimated by animateColorAsState(if (starred) on else off, Motion.standard(Motion.Normal), label = "starTint")
    Icon(
        if (starred) filled else outline,
        null,
        modifier.size(size).graphicsLayer {
            scaleX = scale.value; scaleY = scale.value
        },
        tint = tintAnimated,
    )
}

/**
 * Small caption label derived from labelSmall: 10 sp medium text with a 12 sp line height.
 */
@Composable
fun captionStyle(): TextStyle = MaterialTheme.typography.labelSmall.copy(
    fontSize = 10.sp,
    fontWeight = FontWeight.Medium,
    letterSpacing = 0.1.sp,
    lineHeight = 12.sp,
)
