/*
 * Draws a vector icon as a tinted outline and, when selected, fills it by clipping a filled
 * painter to a wavy region that rises from the bottom. Three Animatables hold the fill level, the
 * fill opacity and the press scale. A LaunchedEffect keyed on the selection and the motion setting
 * drives them. They are read only in graphicsLayer and drawBehind, so their changes redraw without
 * recomposing. If there is no filled variant, or motion is reduced, the state snaps instead of
 * animating.
 */
package com.telronix.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.icons.FilledIcon
import com.telronix.ui.icons.TmIcons
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.sin

/**
 * An icon that draws [icon] as an outline and, when selected, fills it with
 * [fill] as liquid rising up the glyph, with a short press bounce.
 */
@Composable
fun SelectableIcon(
    icon: ImageVector,
    selected: Boolean,
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    fill: Color = tint,
    filled: FilledIcon? = TmIcons.selectedOf(icon),
) {
    val reduceMotion = rememberLessMotion()
    val outline = rememberVectorPainter(icon)
    // Both painters are null when filled is null; a null body makes drawing fall back to the
    // outline and makes the effect snap.
    val body = filled?.let { rememberVectorPainter(it.body) }
    val cut = filled?.cut?.let { rememberVectorPainter(it) }

    // Starting at the settled value for the current selection makes the first frame correct
    // without any animation.
    val rise = remember { Animatable(if (selected) 1f else 0f) }
    val crossfade = remember { Animatable(if (selected) 1f else 0f) }
    val press = remember { Animatable(1f) }
    // Set until the effect has run once, so the initial state is not animated.
    val first = remember { booleanArrayOf(true) }

    // A change of either key cancels the running block, and the next run continues each Animatable
    // from its current value.
    LaunchedEffect(selected, reduceMotion) {
        if (first[0]) {
            first[0] = false
            return@LaunchedEffect
        }
        when {
            reduceMotion || body == null -> {
                rise.snapTo(if (selected) 1f else 0f)
                crossfade.snapTo(if (selected) 1f else 0f)
                press.snapTo(1f)
            }
            selected -> {
                // coroutineScope suspends until both launched children finish, so the rise and the
                // bounce run side by side.
                coroutineScope {
                    crossfade.snapTo(1f)
                    // The fill always restarts from empty at full opacity, even if an earlier
                    // drain was cut short.
                    rise.snapTo(0f)
                    launch { rise.animateTo(1f, tween(Drop.RISE_MS, easing = Drop.riseEasing)) }
                    launch {
                        press.animateTo(Drop.DIP, tween(Drop.DIP_MS))
                        // A damping ratio below 1 lets the scale overshoot 1 before settling.
                        press.animateTo(1f, spring(dampingRatio = 0.42f, stiffness = 1500f))
                    }
                }
            }
            else -> {
                press.snapTo(1f)
                // The fill fades out at its current level, and rise resets only after the fade
                // ends, so the level never visibly drops.
                crossfade.animateTo(0f, tween(Drop.DRAIN_MS))
                rise.snapTo(0f)
            }
        }
    }

    Spacer(
        modifier
            .size(size)
            .graphicsLayer {
                // Reading press inside the layer block updates the scale at draw time only.
                scaleX = press.value
                scaleY = press.value
            }
            .drawBehind {
                val light = ColorFilter.tint(tint)
                val dir = crossfade.value
                val lvl = rise.value
                val content = body
                // The outline alone is drawn when there is no body, or the fill is fully faded or
                // empty.
                if (content == null || dir <= 0f || lvl <= 0f) {
                    draw(outline, light)
                    return@drawBehind
                }

                val surface = liquid(this.size, lvl)

                // Above the liquid the plain outline is drawn.
                clipPath(surface, ClipOp.Difference) {
                    draw(outline, light)
                }

                clipPath(surface) {
                    // The outline fades out as the fill fades in.
                    if (dir < 1f) draw(outline, light, alpha = 1f - dir)
                    val onLayer = Rect(Offset.Zero, this.size)
                    drawIntoCanvas { canvas ->
                        val layer = Paint().apply { alpha = dir }
                        // Drawing into one layer with alpha dir fades the fill and its cut as a
                        // single group.
                        canvas.saveLayer(onLayer, layer)
                        draw(content, ColorFilter.tint(fill))
                        if (cut != null) {
                            // DstOut erases the layer wherever the cut is drawn, punching its
                            // shape out of the fill; the opaque black tint makes the erase
                            // complete.
                            val punch = Paint().apply { blendMode = BlendMode.DstOut }
                            canvas.saveLayer(onLayer, punch)
                            draw(cut, ColorFilter.tint(Color.Black))
                            canvas.restore()
                        }
                        canvas.restore()
                    }
                }
            }
    )
}

/**
 * The painter is drawn at the DrawScope size, so the icon stretches to fill the Spacer.
 */
private fun DrawScope.draw(painter: VectorPainter, filter: ColorFilter, alpha: Float = 1f) {
    with(painter) { draw(size, alpha = alpha, colorFilter = filter) }
}

/**
 * unit maps a 24-wide icon grid to pixels; at width 24 it is 1. At level 0 the amplitude is 1.4
 * and horizon is height + 1.4, so the wave sits below the glyph. At level 1 the amplitude is 0 and
 * horizon is -1, above its top.
 */
private fun liquid(size: Size, level: Float): Path {
    val unit = size.width / 24f
    // Wave height, shrinking to nothing as the fill completes.
    val amplitude = 1.4f * unit * (1f - level)
    val horizon = size.height + amplitude - level * (size.height + 2f * amplitude + unit)
    // The phase grows with the level, so the wave seems to travel as it rises.
    val phase = level * Drop.WAVES * 2f * PI.toFloat()

    // Generated past both edges of the glyph.
    val left = -2f * unit
    val right = size.width + 2f * unit
    val steps = 16
    return Path().apply {
        // The path starts below the bottom edge, runs along the wave from left to right, then
        // closes back below the bottom.
        moveTo(left, size.height + 2f * unit)
        for (i in 0..steps) {
            val x = left + (right - left) * i / steps
            // Each x sits about 1.2 wave cycles per glyph width along the sine.
            val waveAt = x / size.width * 2f * PI.toFloat() * 1.2f + phase
            lineTo(x, horizon + amplitude * sin(waveAt))
        }
        lineTo(right, size.height + 2f * unit)
        close()
    }
}
