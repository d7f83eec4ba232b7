package com.telronix.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * A "nothing to show" glyph drawn in place rather than set as a static icon:
 * a disc of [tone] softens the canvas, strokes lay down along each path, the
 * fill blooms as the lines finish, the whole piece grows into place, and a
 * soft ring radiates as it settles.
 *
 * It re-draws [icon]'s own paths, so it is the real glyph at any size. Honours
 * reduced motion: the settled glyph is drawn at once.
 */
@Composable
fun EmptyArt(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = EmptyArtDefaults.size(),
    tone: Color = Tone.accent,
) {
    val lessMotion = rememberLessMotion()

    // Three beats, each with its own feel: the disc arrives quickly, the lines
    // draw themselves in over a longer stretch, the fill blooms only once they
    // are nearly done, and a ring chases the settle. With less motion they all
    // start finished, so the settled glyph is seen in one frame.
    val arrive = remember(icon) { Animatable(if (lessMotion) 1f else 0f) }
    val draw = remember(icon) { Animatable(if (lessMotion) 1f else 0f) }
    val ring = remember(icon) { Animatable(if (lessMotion) 1f else 0f) }

    // Keyed on lessMotion as well as icon, so turning reduced motion on mid-animation restarts
    // this and snaps everything to its settled state.
    LaunchedEffect(icon, lessMotion) {
        if (lessMotion) {
            // The Animatables are remembered per icon only, so they keep the start value they were
            // made with; the snaps bring them to rest if reduced motion turned on after they
            // started at zero.
            arrive.snapTo(1f)
            draw.snapTo(1f)
            ring.snapTo(1f)
        } else {
            // The effect waits for both beats, and cancelling it (new icon or motion setting)
            // cancels both.
            coroutineScope {
                // The disc arrives on its own clock, snappier than the lines.
                launch {
                    arrive.animateTo(
                        targetValue = 1f,
                        animationSpec = spring(
                            dampingRatio = 0.62f,
                            stiffness = 260f,
                        ),
                    )
                }
                // The lines draw (the fill is held back in [drawGlyph] until
                // they are nearly done), then the ring chases the settle.
                launch {
                    draw.animateTo(
                        targetValue = 1f,
                        animationSpec = tween(EmptyArtDefaults.DRAW_MS, EmptyArtDefaults.DRAW_DELAY_MS, EmptyArtDefaults.DrawEasing),
                    )
                    // Starts only once the draw reaches 1, about 880 ms in (120 ms delay plus 760
                    // ms).
                    ring.animateTo(
                        targetValue = 1f,
                        animationSpec = tween(EmptyArtDefaults.RING_MS, easing = LinearOutSlowInEasing),
                    )
                }
            }
        }
    }

    val rise = with(LocalDensity.current) { EmptyArtDefaults.Float.toPx() }
    // Resolved once per icon rather than per frame.
    val parts = remember(icon) { GlyphPart.of(icon) }

    Box(
        modifier = modifier
            .size(size)
            .graphicsLayer {
                val arrived = arrive.value
                // The spring's low damping overshoots past 1, so alpha is clamped; scale is not,
                // so the piece briefly swells past full size before settling.
                alpha = arrived.coerceIn(0f, 1f)
                val swell = 0.8f + 0.2f * arrived
                scaleX = swell
                scaleY = swell
            }
            .drawBehind {
                // this.size is the drawn area in pixels, not the Dp size parameter.
                val radius = this.size.minDimension / 2f
                // The soft disc behind the glyph.
                drawCircle(tone.copy(alpha = 0.12f), radius)

                // The settle: a thin ring that widens and thins out, once. Gone
                // the moment it has done its job rather than left ticking.
                val rippling = ring.value
                // Both ends are excluded: nothing at rest before the ring starts, and nothing once
                // it finishes, so a settled or reduced-motion glyph never shows it.
                if (rippling in 0.001f..0.999f) {
                    val gone = 1f - rippling
                    // The ring grows to 1.3 times the disc; halfway it is 1.15 times wide at alpha
                    // 0.14.
                    val ripple = 1f + 0.3f * rippling
                    drawCircle(
                        color = tone.copy(alpha = 0.28f * gone),
                        radius = radius * ripple,
                        style = Stroke(width = 1.5.dp.toPx()),
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Spacer(
            modifier = Modifier
                .size(size * 0.46f)
                // Rises into place as it draws in, coming to rest once drawn.
                .graphicsLayer { translationY = (1f - draw.value) * rise }
                .drawBehind { drawGlyph(this, parts, icon, tone, draw.value) },
        )
    }
}

/**
 * The glyph's paths, drawn: first the lines laying themselves down along their
 * own lengths, then the fill welling up once they are nearly all there.
 *
 * Every stroke is drawn from the shared [progress], with the fill held back
 * until the lines are nearly done.
 */
private fun drawGlyph(drawScope: DrawScope, parts: List<GlyphPart>, icon: ImageVector, tone: Color, progress: Float) {
    if (progress <= 0f) return

    // One factor from the width serves both axes; a 24-unit viewport at 48 px gives 2.
    val scale = drawScope.size.width / icon.viewportWidth
    val mirror = icon.autoMirror && drawScope.layoutDirection == LayoutDirection.Rtl
    // The strokes fade in over the first eighth of the draw.
    val ink = (progress * 8f).coerceAtMost(1f)
    // One measure and one piece serve every stroke; piece is reset before each use.
    val measure = PathMeasure()
    val piece = Path()

    // The mirror and scale wrap the paths, so they stay in the one coordinate
    // space the paths were authored in.
    drawScope.withTransform({
        // Applied before the scale, so the flip is about the drawn area's centre.
        if (mirror) scale(-1f, 1f, center)
        // Origin zero: the paths were authored in the glyph's own coordinate
        // space, so that is the point the scale must anchor on.
        scale(scale, scale, Offset.Zero)
    }) {
        for (part in parts) {
            // How strongly the fill has landed: held back until the lines are
            // nearly done, then arriving over the last stretch of the draw.
            val bloom = ((progress - 0.7f) / 0.3f).coerceIn(0f, 1f)
            // Width is in viewport units, since it is drawn inside the scale transform.
            val stroke = Stroke(width = part.width, cap = StrokeCap.Round, join = StrokeJoin.Round)

            if (part.filled) {
                // The third argument is alpha: zero below progress 0.7, 0.5 at 0.85, full at 1.
                drawPath(part.whole, tone, bloom)
            }

            if (part.stroked) {
                if (progress >= 1f) {
                    // Done: hand the whole path to the renderer so joins and caps
                    // are drawn properly rather than pieced together by us.
                    drawPath(part.whole, tone, style = stroke)
                } else {
                    // Mid-draw: a leading segment of each stroke, all growing
                    // together.
                    for (path in part.strokes) {
                        measure.setPath(path, forceClosed = false)
                        piece.reset()
                        // A false result means no segment came back, such as for a zero-length
                        // path, so nothing is drawn for it.
                        if (measure.getSegment(0f, measure.length * progress, piece, startWithMoveTo = true)) {
                            drawPath(piece, tone, alpha = ink, style = stroke)
                        }
                    }
                }
            }
        }
    }
}
