package com.telronix.ui.components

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
