package com.telronix.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Shape
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor

// A shimmer brush driven by an optional progress state.
class Shimmer internal constructor(
    private val progress: State<Float>?,
    private val colors: List<Color>,
) {
    // The shimmer moves only when it has a progress state.
    internal val moving: Boolean get() = progress != null

    // Without a positive width or a progress state, the brush is a solid fill
    // of the first color.
    internal fun brush(width: Float): Brush {
        // An empty colors list makes first() throw here.
        if (width <= 0f || progress == null) return SolidColor(colors.first())
        // As progress goes from 0 to 1, the band's start travels from one
        // width left of the origin to one width right of it.
        val offset = (progress.value * 2f - 1f) * width
        // With width 200 and progress 0.25, the offset is -100 and the gradient runs from -100 to
        // 100.
        return Brush.linearGradient(
            colors,
            start = Offset(offset, 0f),
            end = Offset(offset + width, 0f),
        )
    }
}

/**
 * A shimmer for skeletons: a light band sweeping across the surface tone, or a still fill where
 * motion is reduced or on a TV.
 */
@Composable
fun rememberShimmer(): Shimmer {
    val still = rememberLessMotion() || Motion.television
    val base = Tone.surfaceHigh
    val light = Tone.surface
    val progress = if (still) null else rememberInfiniteTransition(label = "shimmer").animateFloat(
        0f, 1f, infiniteRepeatable(tween(SHIMMER_MS, easing = LinearEasing)), label = "shimmer",
    )
    return remember(progress, base, light) { Shimmer(progress, listOf(base, light, base)) }
}

/** A placeholder block in [shape], painted with [shimmer]. */
@Composable
fun SkeletonBox(shimmer: Shimmer, modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(Corner.small)) {
    Box(modifier.clip(shape).drawBehind { drawRect(shimmer.brush(size.width)) })
}

private const val SHIMMER_MS = 1_200
